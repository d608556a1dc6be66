/**
 * Keeps the moving objects of the play field as Actor nodes on three static doubly linked lists:
 * targets, shots and particles. Kind 0 always goes to the shot list, and the particle flag picks
 * the list for other kinds. spawn appends a new actor to its list, sizes its hit box from its
 * sprite frame and picks a start position and velocity by kind. update advances one actor by at
 * most one step per 50 ms, dispatching by kind to a movement routine that also tests the actor
 * against every shot and awards coins on a kill; it unlinks the actor once it leaves the screen.
 * The static ticking and freezeAll flags are shared by every actor.
 */
public class Actor {
	public static Actor enemyHead;
	/**
	 * Number of linked targets; link increments it and unlink decrements it, and shots are never
	 * counted.
	 */
	public static int enemyCount;
	public static Actor shotHead;
	public static int particleCount;
	public static Actor particleHead;
	/**
	 * When false, the movement routines skip movement, aging and animation, but they still run the
	 * hit tests.
	 */
	public static boolean ticking;
	/**
	 * Set when a kind 12 target is killed; while set, every live actor that runs its hit test
	 * against a non-empty shot list counts as hit. It is cleared by that target's own death
	 * animation.
	 */
	public static boolean freezeAll;
	/**
	 * Dead actors that have left the screen; clearAll resets it.
	 */
	public static int killCount;
	public boolean particle;
	public byte kind;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int halfW;
	public int halfH;
	/**
	 * Copy of GameCanvas2.aimMode taken when the shot is fired; bouncers read it to pick the
	 * knock-back direction, and 1 pushes them left.
	 */
	public byte side;
	/**
	 * Picks the death animation branch: 0 for ordinary kills, 2 for walkers, and 1 for the kind 12
	 * target, whose animation also clears freezeAll.
	 */
	public byte deathType;
	/**
	 * Time of the last movement step in milliseconds; link sets it to 0 so that the first update
	 * always moves the actor.
	 */
	public long lastTick;
	/**
	 * Animation frame within frameCounts[kind]; -1 marks a finished death animation, after which
	 * update makes the actor fall off the screen.
	 */
	public int frame;
	/**
	 * Set by a bouncer's first shot contact so that the next contact kills it.
	 */
	public boolean hit;
	public boolean dead;
	/**
	 * Tick counter wrapped at 1000; its parity halves the speed of death animations, and for kind
	 * 2 its remainder by 3 slows gravity.
	 */
	public int age;
	/**
	 * Links within whichever list the actor joined; unlink leaves these fields unchanged.
	 */
	public Actor next;
	public Actor prev;
	
	static {
		enemyHead = null;
		shotHead = null;
		particleHead = null;
	}
	/**
	 * Sprite frame for each kind from 0 to 20; spawn uses half its width and height as the hit
	 * box.
	 */
	public static int baseFrames[] = {
		124, 90, 98, 106, 112, 115, 118, 37, 45, 53, 61, 69, 77, 85, 3, 5, 
		13, 17, 21, 25, 33
	};
	/**
	 * Animation length for each kind; a live actor cycles its frame from 0 to this count minus
	 * one.
	 */
	public static int frameCounts[] = {
		1, 8, 8, 6, 3, 3, 6, 8, 8, 8, 6, 8, 8, 5, 2, 8, 
		4, 4, 4, 8, 4
	};
	/**
	 * Coins added on a kill, by kind; negative entries subtract, and walkers and flyers then clamp
	 * coins at zero.
	 */
	public static int scores[] = {
		0, 10, 10, 15, 5, 15, -50, 10, 20, 40, 40, 50, 
		20, -100, 20, 10, 40, 20, 50, 40, -100
	};

	public Actor() {
		this.age = 0;
		this.next = null;
		this.prev = null;
	}

	/**
	 * Kind 0 always becomes a shot on the shot list whatever particle says; other kinds go to the
	 * particle list or the target list.
	 */
	public static void spawn(byte kind, boolean particle) {
		Actor actor = new Actor();
		if (kind != 0) {
			actor.link(kind, particle);
		} else {
			actor.linkShot();
		}

		// Set after linking: link has already used the argument to pick a list, and unlink later
		// reads this field to pick which count and head to update.
		actor.particle = particle;
		// Collision compares the distance between centers against the sum of these half sizes.
		actor.halfW = (GameGraphics.getFrameWidth(baseFrames[actor.kind]) / 2);
		actor.halfH = (GameGraphics.getFrameHeight(baseFrames[actor.kind]) / 2);
		switch (kind) {
			case 0:
				initShot(actor);
				break;
			case 4:
				initFalling(actor);
				break;
			case 6:
				initFalling(actor);
				break;
			case 2:
				initHop(actor);
				break;
			case 8:
				initHop(actor);
				break;
			case 11:
				initGround(actor);
				break;
			case 12:
				initGround(actor);
				break;
			case 3:
				initGround(actor);
				break;
			case 17:
				initGround(actor);
				break;
			case 5:
				initGround(actor);
				break;
			case 18:
				initGround(actor);
				break;
			case 1:
				initGround(actor);
				break;
			case 7:
				initGround(actor);
				break;
			case 19:
				initGround(actor);
				break;
			case 14:
				initGround(actor);
				break;
			case 15:
				initGround(actor);
				break;
			case 10:
				initArc(actor);
				break;
			case 9:
				initArc(actor);
				break;
			case 16:
				initArc(actor);
				break;
			case 20:
				initDiver(actor);
				break;
			case 13:
				initDiver(actor);
		}

		actor.age = 0;
	}

	/**
	 * Start for kinds 4 and 6. Kind 6 starts at the top near the center and heads left, and other
	 * kinds start 30 pixels above the bottom near the center on a random side. dy is
	 * randomInt(100) % 3 + 1, so 1 to 3 for a non-negative draw, and moveDrift subtracts it from y
	 * so that kind 4 rises.
	 */
	public static void initFalling(Actor actor) {
		if (actor.kind == 6) {
			actor.x = GameCanvas2.screenCenterX + GameCanvas2.randomInt(20);
			actor.y = 0;
			actor.dx = -1;
		} else if (actor.kind == 17) {
			actor.x = GameCanvas2.screenCenterX + GameCanvas2.randomInt(20);
			actor.y = -actor.halfH;
			actor.dx = 1;
		} else {
			byte sign;
			if (GameCanvas2.randomInt(100) > 50) {
				sign = 1;
			} else {
				sign = -1;
			}

			actor.x = GameCanvas2.screenCenterX + GameCanvas2.randomInt(20) * sign;
			actor.y = GameCanvas2.screenHeight - 30;
			actor.dx = GameCanvas2.randomInt(100) > 50 ? 1 : -1;

		}

		actor.dy = GameCanvas2.randomInt(100) % 3 + 1;
	}

	/**
	 * Start for the kinds that enter from a side: picks a height band by kind, places the actor on
	 * the left or right edge, and gives it an upward dy in tenths of a pixel that the gravity in
	 * updateFlyer pulls back down. For example, with a play height of 280, kind 11 starts with dy
	 * -(70 + r) and first rises 7 pixels per step.
	 */
	public static void initGround(Actor actor) {
		if (actor.kind == 11) {
			actor.y = 40 + GameCanvas2.randomInt(GameCanvas2.screenHeight / 4);
		} else if (actor.kind != 12 && actor.kind != 3) {
			if (actor.kind == 5) {
				actor.y = 10 + GameCanvas2.randomInt(GameCanvas2.screenHeight / 2);
			} else if (actor.kind == 1) {
				actor.y = 15 + GameCanvas2.randomInt(GameCanvas2.screenHeight / 4);
			} else if (actor.kind == 17) {
				actor.y = 0;
			} else {
				actor.y = GameCanvas2.screenHeight - 30 - 10 - GameCanvas2.randomInt(GameCanvas2.screenHeight / 4);
			}
		} else {
			actor.y = GameCanvas2.screenHeight / 4 + GameCanvas2.randomInt(GameCanvas2.screenHeight / 4);
		}

		// Starts on an edge; the sign flip below makes an actor on the right edge head inward.
		actor.x = GameCanvas2.randomInt(100) < 50 ? 0 : GameCanvas2.screenWidth;
		if (actor.kind != 1 && actor.kind != 5) {
			actor.dy = -(GameCanvas2.screenHeight / 4 + GameCanvas2.randomInt(10));
		} else {
			actor.dy = -(4 + GameCanvas2.randomInt(8));
		}

		if (actor.kind != 12 && actor.kind != 5) {
			actor.dx = 2 + GameCanvas2.randomInt(2);
		} else {
			actor.dx = 4 + GameCanvas2.randomInt(2);
		}

		if (actor.x == GameCanvas2.screenWidth) {
			actor.dx = -actor.dx;
		}

		// Kind 17 starts at the top, and this overrides its launch with a small downward speed.
		if (actor.kind == 17) {
			actor.dy = 3;
		}

	}

	/**
	 * Kind 2 starts with dy 15, which updateFlyer's dy / 10 turns into an immediate 1-pixel drop;
	 * kind 8 starts level.
	 */
	public static void initHop(Actor actor) {
		actor.y = 0;
		actor.x = GameCanvas2.randomInt(100) < 50 ? 0 : GameCanvas2.screenWidth;
		if (actor.kind == 2) {
			actor.dy = 15;
			actor.dx = 1 + GameCanvas2.randomInt(3);
		} else {
			actor.dy = 0;
			actor.dx = 1 + GameCanvas2.randomInt(5);
		}

		if (actor.x == GameCanvas2.screenWidth) {
			actor.dx = -actor.dx;
		}

	}

	/**
	 * Kind 20 enters from the left moving right and kind 13 from the right moving left, at least a
	 * full sprite height below the top; updateWalker then moves them only along x.
	 */
	public static void initDiver(Actor actor) {
		actor.y = 2 * actor.halfH + GameCanvas2.randomInt(GameCanvas2.screenCenterY);
		if (actor.kind == 20) {
			actor.x = 0;
			actor.dx = 4 + GameCanvas2.randomInt(2);
		} else {
			actor.x = GameCanvas2.screenWidth;
			actor.dx = -4 - GameCanvas2.randomInt(2);
		}

		actor.dy = 0;
	}

	/**
	 * Start for bouncers: an edge position, a height near the top, and an upward dy in tenths of a
	 * pixel that the gravity in updateBouncer bends into an arc.
	 */
	public static void initArc(Actor actor) {
		actor.x = GameCanvas2.randomInt(100) < 50 ? 0 : GameCanvas2.screenWidth;
		actor.dy = -4 - GameCanvas2.randomInt(10);
		if (actor.kind == 10) {
			actor.y = 40 + GameCanvas2.randomInt(20);
			actor.dx = 4 + GameCanvas2.randomInt(3);
		} else {
			actor.y = 20 + GameCanvas2.randomInt(40);
			actor.dx = 2 + GameCanvas2.randomInt(4);
		}

		if (actor.x == GameCanvas2.screenWidth) {
			actor.dx = -actor.dx;
		}

	}

	/**
	 * Places a shot at the player sprite, frame 129 plus facing, mirrored to the right edge when
	 * aimMode is not 0. shotOffsets holds an x then y pair for each facing, and the mirrored set
	 * starts at index 6. Screens 240 or wider triple the velocity; facing 1 mirrored then gives dx
	 * -9 and dy -18.
	 */
	public static void initShot(Actor actor) {
		actor.y = GameCanvas2.screenHeight - GameGraphics.getFrameHeight(129 + GameCanvas2.facing) + 2 - 4;
		actor.x = GameGraphics.getFrameWidth(129 + GameCanvas2.facing) + 4;
		actor.side = GameCanvas2.aimMode;
		if (GameCanvas2.aimMode == 0) {
			actor.y += GameCanvas2.shotOffsets[GameCanvas2.facing * 2 + 1];
			actor.x += GameCanvas2.shotOffsets[GameCanvas2.facing * 2];
		} else {
			actor.y += GameCanvas2.shotOffsets[6 + GameCanvas2.facing * 2 + 1];
			actor.x = GameCanvas2.screenWidth - actor.x;
			actor.x += GameCanvas2.shotOffsets[6 + GameCanvas2.facing * 2];
		}

		if (GameCanvas2.facing == 0) {
			actor.dy = -5;
			actor.dx = GameCanvas2.aimMode == 0 ? 5 : -5;
		} else if (GameCanvas2.facing == 1) {
			actor.dy = -6;
			actor.dx = GameCanvas2.aimMode == 0 ? 3 : -3;
		} else {
			actor.dy = -3;
			actor.dx = GameCanvas2.aimMode == 0 ? 6 : -6;
		}

		if (GameCanvas2.screenWidth >= 240) {
			actor.dy *= 3;
			actor.dx *= 3;
		}

	}

	/**
	 * Resets per-life state, counts the actor and appends it to the tail of the particle or target
	 * list, walking the whole list to find the tail.
	 */
	public final void link(byte kind, boolean particle) {
		this.kind = kind;
		this.dead = false;
		this.hit = false;
		this.frame = 0;
		this.lastTick = 0L;
		Actor tail;
		if (particle) {
			++particleCount;
			tail = particleHead;
		} else {
			++enemyCount;
			tail = enemyHead;
		}

		for (Actor node = particle ? particleHead : enemyHead; node != null; node = node.next) {
			tail = node;
		}

		if (tail == null) {
			this.prev = null;
			this.next = null;
			if (particle) {
				particleHead = this;
			} else {
				enemyHead = this;
			}
		} else {
			this.next = null;
			this.prev = tail;
			tail.next = this;
		}

	}

	/**
	 * Appends to the shot list in the same way as link, without touching any count or the hit
	 * flag.
	 */
	public final void linkShot() {
		this.kind = 0;
		this.dead = false;
		this.frame = 0;
		this.lastTick = 0L;
		Actor tail = shotHead;

		for (Actor node = shotHead; node != null; node = node.next) {
			tail = node;
		}

		if (tail == null) {
			this.prev = null;
			this.next = null;
			shotHead = this;
		} else {
			this.next = null;
			this.prev = tail;
			tail.next = this;
		}

	}

	/**
	 * Removes the actor in constant time. When it is the head, the head moves to the next node,
	 * and clearAll and clearParticles depend on this to drain their lists by unlinking the head
	 * repeatedly.
	 */
	public final void unlink() {
		if (this.kind != 0) {
			if (this.particle) {
				--particleCount;
			} else {
				--enemyCount;
			}
		}

		if (this.next != null) {
			this.next.prev = this.prev;
		}

		if (this.prev != null) {
			this.prev.next = this.next;
		} else if (this.kind != 0) {
			if (this.particle) {
				particleHead = this.next;
			} else {
				enemyHead = this.next;
			}
		} else {
			shotHead = this.next;
		}

	}

	/**
	 * Each unlink advances the head, so each loop ends when its list is empty.
	 */
	public static void clearAll() {
		for (; enemyHead != null; enemyHead.unlink()) {
		}

		while (shotHead != null) {
			shotHead.unlink();
		}

		while (particleHead != null) {
			particleHead.unlink();
		}

		killCount = 0;
	}

	public static void clearParticles() {
		while (particleHead != null) {
			particleHead.unlink();
		}

	}

	/**
	 * Moves an actor at most once per 50 ms, then removes it once its center leaves the screen,
	 * counting a kill only if it was dead.
	 */
	public static void update(Actor actor) {
		// Because of abs, a step also happens if the clock goes backwards.
		if (Math.abs(System.currentTimeMillis() - actor.lastTick) > 50L) {
			// Finished death animation: in both branches y grows by 1, 2, 4, 8 and so on per step,
			// so the remains drop off the bottom quickly.
			if (actor.frame == -1) {
				if (scores[actor.kind] > 0) {
					if (actor.dy >= 0) {
						actor.dy = -1;
					} else {
						actor.dy *= 2;
					}

					actor.y -= actor.dy;
				} else {
					if (actor.dy <= 0) {
						actor.dy = 1;
					} else {
						actor.dy *= 2;
					}

					actor.y += actor.dy;
				}
			} else {
				switch (actor.kind) {
					case 0:
						actor.x += actor.dx;
						actor.y += actor.dy;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 7:
					case 8:
					case 11:
					case 12:
					case 14:
					case 15:
					case 17:
					case 18:
					case 19:
						updateFlyer(actor);
						break;
					case 6:
					case 13:
					case 20:
						updateWalker(actor);
						break;
					case 9:
					case 10:
					case 16:
						updateBouncer(actor);
				}
			}

			actor.lastTick = System.currentTimeMillis();
		}

		if (!actor.isOnScreen()) {
			if (actor.dead) {
				++killCount;
			}

			actor.unlink();
		}

	}

	/**
	 * Handles kinds 6, 13 and 20. While ticking, a live walker moves, and a dead one advances its
	 * three-frame death animation every second tick until its frame becomes -1.
	 */
	public static void updateWalker(Actor actor) {
		if (ticking) {
			actor.age = (actor.age + 1) % 1000;
			if (actor.dead) {
				if (actor.frame != -1 && actor.age % 2 == 0) {
					actor.dx = 0;
					actor.dy = 0;
					if (actor.deathType == 2) {
						actor.frame = (actor.frame + 1) % 3;
					}

					if (actor.frame == 0) {
						actor.frame = -1;
					}
				}
			} else {
				if (actor.kind == 6) {
					actor.y += actor.dy;
					if (actor.y < 0) {
						actor.y = 0;
					}

					// Kind 6 wanders: dy is drawn again each step and dx drifts by -2 or +1, and
					// Java's sign-keeping remainder holds dx between -3 and 3.
					actor.dy = GameCanvas2.randomInt(100) % 4 - 1;
					actor.dx += GameCanvas2.randomInt(100) > 50 ? -2 : 1;
					actor.dx %= 4;
					actor.x += actor.dx;
				} else {
					actor.x += actor.dx;
				}


			}
		}

		if (!actor.dead) {
			if (ticking) {
				actor.frame = (actor.frame + 1) % frameCounts[actor.kind];
			}

			// freezeAll is tested inside the shot loop, so it kills only while at least one shot
			// exists.
			for (Actor shot = shotHead; shot != null; shot = shot.next) {
				if (Math.abs(shot.x - actor.x) < actor.halfW + shot.halfW && Math.abs(shot.y - actor.y) < actor.halfH + shot.halfH || freezeAll) {
					actor.dead = true;
					break;
				}
			}

			if (actor.dead) {
				actor.frame = 0;
				// A kill scores only while the timer runs in a game state; the clamp stops
				// negative kinds from taking coins below zero.
				if (GameCanvas2.timer > 0 && GameCanvas.isGameState(GameCanvas2.gameState)) {
					GameCanvas2.coins += scores[actor.kind];
				}

				if (GameCanvas2.coins < 0) {
					GameCanvas2.coins = 0;
				}

				actor.deathType = 2;
			}
		}
	}

	/**
	 * Kind 4 movement: rises by dy each step, and while alive jitters dx by one either way, kept
	 * between -3 and 3 by the remainder.
	 */
	public static void moveDrift(Actor actor) {
		actor.y -= actor.dy;
		if (!actor.dead) {
			actor.dx += GameCanvas2.randomInt(100) > 50 ? 1 : -1;
			actor.dx %= 4;
			actor.x += actor.dx;
		}

	}

	/**
	 * Handles most target kinds. x moves by dx and dy gains gravity each tick, while y moves by dy
	 * / 10, so dy is in tenths of a pixel and truncation hides any speed below 10.
	 */
	public static void updateFlyer(Actor actor) {
		if (ticking) {
			actor.age = (actor.age + 1) % 1000;
			if (actor.dead) {
				if (actor.frame != -1 && actor.age % 2 == 0) {
					actor.dx = 0;
					actor.dy = 0;
					if (actor.deathType == 0) {
						actor.frame = (actor.frame + 1) % 3;
					} else if (actor.deathType == 2) {
						actor.frame = (actor.frame + 1) % 3;
					} else {
						actor.frame = (actor.frame + 1) % 3;
						// The kind 12 death animation lifts the freeze on its first step and
						// vibrates on every step.
						freezeAll = false;
						GameGraphics.startVibration();
					}

					if (actor.frame == 0) {
						actor.frame = -1;
					}
				}
			} else {
				if (actor.kind == 4) {
					moveDrift(actor);
				} else {
					actor.x += actor.dx;
					// Gravity per step: 3 for kinds 11 and 12, 1 for kind 1, 1 every third tick
					// for kind 2, and 2 for the rest.
					if (actor.kind != 11 && actor.kind != 12) {
						if (actor.kind == 1) {
							++actor.dy;
						} else if (actor.kind == 2) {
							if (actor.age % 3 == 0) {
								++actor.dy;
							}
						} else {
							actor.dy += 2;
						}
					} else {
						actor.dy += 3;
					}

					actor.y += actor.dy / 10;
					// Kinds 11 and 12 are held at y -8 rather than climbing further.
					if ((actor.kind == 12 || actor.kind == 11) && actor.y < -8) {
						actor.y = -8;
					}
				}


			}
		}

		if (!actor.dead) {
			if (ticking) {
				actor.frame = (actor.frame + 1) % frameCounts[actor.kind];
			}

			for (Actor shot = shotHead; shot != null; shot = shot.next) {
				if (Math.abs(shot.x - actor.x) < actor.halfW + shot.halfW && Math.abs(shot.y - actor.y) < actor.halfH + shot.halfH || freezeAll) {
					actor.dead = true;
					break;
				}
			}

			if (actor.dead) {
				actor.frame = 0;
				if (GameCanvas2.timer > 0 && GameCanvas.isGameState(GameCanvas2.gameState)) {
					GameCanvas2.coins += scores[actor.kind];
				}

				if (GameCanvas2.coins < 0) {
					GameCanvas2.coins = 0;
				}

				// Killing kind 12 sets freezeAll, so every other live actor that runs its hit test
				// while a shot exists also dies, until this actor's death animation clears the
				// flag.
				if (actor.kind == 12) {
					actor.deathType = 1;
					freezeAll = true;
				} else {
					actor.deathType = 0;
				}

				GameGraphics.startVibration();
			}
		}
	}

	/**
	 * Handles kinds 9, 10 and 16, with gravity 1 for kind 10 and 2 otherwise. Unlike the other
	 * routines, a contact uses up the shot.
	 */
	public static void updateBouncer(Actor actor) {
		if (ticking) {
			actor.age = (actor.age + 1) % 1000;
			if (actor.dead) {
				if (actor.frame != -1 && actor.age % 2 == 0) {
					actor.dx = 0;
					actor.dy = 0;
					if (actor.deathType == 0) {
						actor.frame = (actor.frame + 1) % 3;
					} else {
						actor.frame = (actor.frame + 1) % 3;
					}

					if (actor.frame == 0) {
						actor.frame = -1;
					}
				}
			} else {
				actor.x += actor.dx;
				if (actor.kind == 10) {
					++actor.dy;
				} else {
					actor.dy += 2;
				}

				actor.y += actor.dy / 10;
			}
		}

		if (!actor.dead) {
			if (ticking) {
				actor.frame = (actor.frame + 1) % frameCounts[actor.kind];
			}

			for (Actor shot = shotHead; shot != null; shot = shot.next) {
				if (Math.abs(shot.x - actor.x) < actor.halfW + shot.halfW && Math.abs(shot.y - actor.y) < actor.halfH + shot.halfH || freezeAll) {
					// A second contact kills the actor; the first one only knocks it back.
					if (actor.hit) {
						actor.dead = true;
						actor.frame = 0;
						actor.deathType = 0;
						if (GameCanvas2.timer > 0 && GameCanvas.isGameState(GameCanvas2.gameState)) {
							GameCanvas2.coins += scores[actor.kind];
						}

						actor.hit = false;
						GameGraphics.startVibration();
						break;
					} else {
						// Knock-back: launch upward, push at least 5 pixels away from the
						// shooter's side and upward, then clamp the center inside the screen.
						actor.dy = -2 - GameCanvas2.randomInt(8);
						actor.dx = 0;
						if (shot.side == 1) {
							actor.x -= 5 + GameCanvas2.randomInt(10);
							if (actor.dx < 0) {
								actor.dx += 4;
							} else {
								actor.dx = -actor.dx;
							}
						} else {
							actor.x += 5 + GameCanvas2.randomInt(10);
							if (actor.dx > 0) {
								actor.dx += 4;
							} else {
								actor.dx = -actor.dx;
							}
						}

						if (actor.x < actor.halfW) {
							actor.x = actor.halfW;
						}

						if (actor.x > GameCanvas2.screenWidth - actor.halfW) {
							actor.x = GameCanvas2.screenWidth - actor.halfW;
						}

						actor.y -= 5 + GameCanvas2.randomInt(10);
						if (actor.y < actor.halfH) {
							actor.y = actor.halfH;
						}

						actor.hit = true;
						// The shot is used up; breaking at once avoids walking on from a node that
						// was just removed.
						shot.unlink();
						break;
					}
				}
			}
		}
	}

	/**
	 * True while the center lies inside the play area grown by half the sprite on every side; the
	 * right and bottom limits are exclusive, and the bottom limit is screenHeight, above the
	 * soft-key band.
	 */
	public final boolean isOnScreen() {
		return this.x >= -this.halfW && this.x < GameCanvas2.screenWidth + this.halfW && this.y < GameCanvas2.screenHeight + this.halfH && this.y >= -this.halfH;
	}
}
