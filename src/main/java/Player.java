/*
 * Drives the player: setState(1) resets the player, and updateState() runs each tick. In state 2
 * it reads the keys, handles jumps, wall kicks and hold-to-rise, then calls applyMovement().
 * Collision code outside this file calls land(), hitCeiling(), stomp() and takeDamage() after
 * movement. applyMovement() clears the ground data each tick, so land() must refresh it. States 3,
 * 4 and 5 are scripted knockback, a jump that ends at a fixed spot, and a walk to x 96. draw() and
 * drawItemGauge() render the result through the game canvas.
 */
import com.nttdocomo.ui.Graphics;

final class Player {
	GameCanvas game;

	public byte state;
	public int stateTimer, posX, posY, prevPosX, prevPosY;
	int velX, velY, accel;
	int maxSpeed, speed;
	byte jumpCount;
	public int lives;
	public int invincibleTimer;
	boolean facingLeft, moving, wasJumping, canBounce, canAirJump;
	public boolean jumping;
	int jumpFrame;
	public boolean blink;
	int groundSegment;
	public int bumpedSegment;
	short groundFlags;
	int animTick, animFrame;
	byte itemType;
	int itemTimer;
	
	public Player(GameCanvas c) {
		game = c;
	}
	public final int getCenterX() { return posX + 24; }
	public final int getCenterY() { return posY + 24; }
	public final int getPrevCenterX() { return prevPosX + 24; }

	/**
	 * Besides the floor in applyMovement, land() ends a jump, brings state 3 back to control, and
	 * pays out pending jump-over score through flushPending().
	 */
	public final void land(int y, short flags, int segment) {
		posY = y;
		velY = 0;
		groundSegment = segment;
		groundFlags = flags;

		if( (flags & 0x80) != 0 ) {
			jumping = true;
			canBounce = false;
			canAirJump = ( itemType == 2 );
			jumpFrame = 4;
			// Keeping the jump key held on repeated bounces raises jumpCount up to 2. Releasing it
			// resets the count.
			if( jumpKeyPressed( true ) ) {
				if( jumpCount < 2 ) { jumpCount++; }
			} else { jumpCount = 0; }
			
			// jumpCount 0, 1 and 2 give velY -38, -52 and -66.
			velY = -38 - ( jumpCount * 14 );
			game.updateCamera();
			game.playSound(1, 10, false);
		} else if( jumping ) {
			jumping = false;
			canBounce = false;
			jumpCount = 0;
		}

		if( state == 3 ) { 
			state = 2; accel = 9; velX = 0;
		}
		game.flushPending();
	}

	public final void hitCeiling(int y, int segment) {
		posY = y; 
		// Halves upward speed toward zero: -30 becomes -15, and -7 becomes -3 because of the
		// arithmetic shift. bumpedSegment makes enemies on that segment ignore contact.
		if( velY < 0 ) { velY += -( velY >> 1 ); }
		bumpedSegment = segment;
	}

	public final void stomp(byte num) { // ステップ処理
		// Rebounds only if the player was airborne when this tick's update began. jumpFrame 0
		// allows the hold-to-rise boost.
		if( wasJumping ) { 
			jumping = true; 
			velY = -30; jumpFrame = 0; game.updateCamera(); 
		}
		
		game.onStomp( itemType == 3 );
		
		if( num != 0 ) { setItem(num); }
		game.playSound(1, 12, false);
	}
	
	public final void setItem(byte num) {
		itemType = num;
		// itemDurations is indexed by item number, so num must be a valid index.
		itemTimer = GameCanvas.itemDurations[num];
		GameCanvas.spawnEffect( (byte)(num + 4), getCenterX(), getCenterY() );
		game.playSound(1, 13, false);
	}
	
	/**
	 * lives never drops below 0. Knockback uses accel 4 instead of 9, so the arc is floatier, and
	 * state 3 lasts until land() resets it.
	 */
	public final void takeDamage(boolean fromLeft) {
		
		lives--;
		facingLeft = fromLeft;
		
		if( lives <= 0 ) { 
			lives = 0;
			game.enterGameOver();
		} else {
			state = 3; 
			stateTimer = 10; 
			velY = jumping ? -20 : -10; 
			accel = 4; 
			jumping = true; 
			moving = true;
			invincibleTimer = 20; 
			blink = true;
			
			if( facingLeft ) { velX = -3; } else { velX = +3; }
		}
		
		
		game.startShake();
	}
	
	public final void startFadeOut() {
		state = 5; stateTimer = 40;
	}
	/**
	 * Runs for 30 ticks under gravity 8, then jumps to (180, scrollY + 190).
	 */
	public final void startJump() {
		state = 4; jumping = true; stateTimer = 30; velY = -38;
	}

	public final void setState(byte s) {
		state = s;
		if(state == 1) {
			prevPosX = 0;
			posX = 0; prevPosY = -48; posY = -48;
			velX = velY = 0;
			facingLeft = true;
			moving = wasJumping = jumping = false;
			jumpFrame = 0; accel = 9; invincibleTimer = 0; blink = false;
			maxSpeed = 7; speed = 5;
			canBounce = false;
			jumpCount = 0; canAirJump = false;
			groundSegment = -1; bumpedSegment = -1; groundFlags = 0;
			itemType = 0;
			itemTimer = animTick = animFrame = 0;
			
			// Stage 0 starts with 2 lives and the other stages with 3.
			if( game.stageIndex != 0 ) { lives = 3; }
			else { lives = 2; }
		}
	}

	public final void updateState() {
		switch(state) {
		case 1: break;
		case 2:
			// Records airborne status before this tick's changes, for stomp().
			wasJumping = jumping;
			// On surfaces flagged 0x40, speed alternates between 0 and 1 each tick, so both
			// speeding up and friction slow to a crawl.
			if( (groundFlags & 0x0040) != 0 ) { if(speed == 0) { speed = 1; } else { speed = 0; } }
			else { speed = 5; }
			if( itemType == 4 ) { maxSpeed = 14; speed *= 2; } else { maxSpeed = 7; }
			
			moving = false; boolean jumpPressed;
			// A zero from takeKeyState counts as pressed.
			if( game.takeKeyState(0x10, true) == 0 || game.takeKeyState(0x04,true) == 0 ) {
				moving = true;
				velX -= speed;
				if( velX < -maxSpeed ) velX = -maxSpeed;
			}
			if( game.takeKeyState(0x12, true) == 0 || game.takeKeyState(0x06,true) == 0 ) {
				moving = true;
				velX += speed;
				if( velX > maxSpeed ) velX = maxSpeed;
			}
			
			if( !moving ) {
				if( velX > 0 ) {
					velX -= speed;
					if( velX < 0 ) velX = 0;
				} else if( velX < 0 ) {
					velX += speed;
					if( velX > 0 ) velX = 0;
				}
			}
			
			// facingLeft follows positive velX, matching the flip used in draw().
			if( velX > 0 ) { facingLeft = true; }
			else if( velX < 0 ) { facingLeft = false; }
			
			jumpPressed = jumpKeyPressed(false);
			if( jumpPressed ) {
				// A ground jump enables one wall kick. Item 2 also grants one jump in mid-air.
				if( !jumping ) {
					velY = -30; jumping = true; canBounce = true;
					jumpFrame = 0;
					canAirJump = ( itemType == 2 );
					game.playSound(1, 10, false);
				} else if( canAirJump ) {
					velY = -44; jumping = true; canAirJump = false; jumpFrame = 4;
					game.updateCamera();
					game.playSound(1, 10, false);
					
				}
			}
			
			if( jumping ) {
				// bounce off the screen edges
				if( canBounce && ( ( getCenterX() - 12 <= 10 || getCenterX() + 12 >= 230 ) && ( ( game.autoWallKick && velY > 0 && velY <= 9 ) || ( !game.autoWallKick && jumpPressed && jumpFrame != 0 )) ) ) {
					velY = ( game.autoWallKick ) ? -44 : -30; jumpFrame = ( game.autoWallKick ) ? 4 : 0;
					// Auto kicks push 18 px per tick away from the wall and block the hold boost
					// with jumpFrame 4.
					if( game.autoWallKick ) { velX = ( getCenterX() < 120 ) ? 18 : -18; }
					jumping = true; canBounce = false;
					GameCanvas.spawnEffect( ( getCenterX() < 120 ) ? 1 : (byte)2, posX + 24, posY + 24 );
					game.updateCamera();
					game.playSound(1, 10, false);
				}
				
				// Holding jump for the first three frames adds accel each frame. With accel 9, a
				// -30 jump gains up to -27 more.
				if( jumpFrame < 3 ) { 
					if( jumpPressed ) { velY -= accel; }
					jumpFrame++;
				}
			}
			
			if( invincibleTimer > 0 ) invincibleTimer--;
			// Item 1 keeps invincibility topped up at 20 without blinking, which shows sparkles
			// instead.
			if( invincibleTimer <= 0 ) {
				if( itemType == 1 ) {
					invincibleTimer = 20; blink = false;
				}
			}
			
			applyMovement();
			break;
		case 3: if( stateTimer > 0 ) { stateTimer--; } applyMovement(); break;
		case 4:
			if( stateTimer > 0 ) { 
				posY += velY; velY += 8;
				stateTimer--;
				if( stateTimer == 0 ) { posX = 180; posY = game.scrollY + 190; }
			}
			break;
		case 5:
			// Spreads the remaining distance to x 96 over the ticks left above 30. From posX 180
			// with stateTimer 40, velX = -84 / 10 = -8, and the last step divides by 1 to land
			// exactly on 96.
			if( stateTimer > 30 ) { velX = ( 96 - posX ) / ( stateTimer - 30 ); posX += velX; if( velX > 0 ) { facingLeft = true; } else if( velX < 0 ) { facingLeft = false; } }
			if( stateTimer > 0 ) { stateTimer--; }
			break;
		default: return;
		}
		animTick++;
		if( animTick >= 2 ) { animTick = 0; animFrame++; if( animFrame >= 8 ) animFrame = 0; }
	}
	
	private void applyMovement() {
		prevPosX = posX;
		prevPosY = posY;
		
		posX += velX;
		velY += accel;
		// Falling faster than 9 without a jump means the player walked off a ledge, so it counts
		// as an airborne jump with no boost.
		if( velY > 9 && !jumping ) {
			canBounce = false;
			canAirJump = ( itemType == 2 );
			jumping = true; jumpFrame = 4;
		}
		if( velY > 48 ) { velY = 48; }
		posY += velY;

		
		// Ground flag bits move the player 3 or 4 px per tick. Bit 0x100 follows the segment
		// surface and its tilt.
		if( ( groundFlags &7) == 3 ) { posX -= 3; posY += 3; }
		if( ( groundFlags &7) == 4 ) { posX += 3; posY += 3; }
		if( (groundFlags & 0x8) != 0 ) { posX += 4; }
		if( (groundFlags & 0x10) != 0 ) { posX -= 4; }
		if( (groundFlags & 0x100) != 0 ) { posY += game.segmentSurfaceY(groundSegment, getCenterX()); 
			int type = game.tiltDirection(groundSegment);
			if( type == 1 ) { posX += 3; posY += 3; } 
			else if( type == -1 ) { posX -= 3; posY += 3; }
		}
		
		groundSegment = -1; bumpedSegment = -1;
		groundFlags = 0;

		// Clamps posX to -12..204, and the floor sits at y 0.
		if( getCenterX() - 12 < 0 ) { posX = -12; }
		if( getCenterX() + 12 > 240 ) { posX = 204; }
		if( (posY + 48) > 0 ) {
			land(-48, (short)0, 0);
		}
		// The item expires when its timer reaches 0.
		if( itemType != 0 ) { itemTimer--; if( itemTimer <= 0 ) itemType = 0; }
	}

	public final void draw(Graphics g) {
	
		final int[] STAND_FRAMES = { 3,0,1,2,2,1,0,3 };
		final int[] WALK_FRAMES = { 0,1,2,1 };
		
		if( state == 0 ) return;
		
		int x = posX, y = posY - game.scrollY - 2; 
		if( facingLeft ) { g.setFlipMode(Graphics.FLIP_HORIZONTAL); } else { g.setFlipMode(Graphics.FLIP_NONE); }
		switch(state) {
		case 1: case 2:
			// Blinking skips drawing on even animation frames.
			if( invincibleTimer > 0 && blink && animFrame % 2 == 0 ) { return; }
			if( jumping ) { if( velY < 0 ) { game.drawSprite( 4, x-4,y-2,104,50,56,50 ); } else { game.drawSprite( 4, x-4,y-2,48,50,56,50 ); } }
			else if( moving ) { game.drawSprite( 4, x,y,WALK_FRAMES[animFrame % 4] *48,100,48,48 ); }
			else { game.drawSprite( 4, x+4,y-2,STAND_FRAMES[animFrame] *40,0,40,50 ); }
			if( invincibleTimer > 0 && !blink ) {
				if( animFrame %4 >= 2 ) { game.drawSprite(16, x+24,y+8,96+ ( animFrame %2 ) *14,0,14,14); }
				if( animFrame %4 <= 1 ) { game.drawSprite(16, x+4,y+16,96+ ( (animFrame+1) %2 ) *14,0,14,14); }
				if( animFrame %4 == 0 ) {
					game.drawSprite(16, x,y,144,0,48,48);
				}
			}
			break;
		case 3:
			game.drawSprite( 4, x,y-2,0,50,48,50 ); break;
		case 4:
			// Between timer 15 and 1 nothing is drawn. At 0, the two 32 px frames alternate every
			// 4 ticks.
			if( stateTimer > 15 ) { game.drawSprite( 4, x,y-2,0,50,48,50 ); }
			else if( stateTimer == 0 ) { game.drawSprite( 4, x+8,y+4, ( ( animFrame %4 ) >>1 ) *32,148,32,44 ); }
			break;
		case 5:
			if( stateTimer >= 30 ) { game.drawSprite( 4, x,y,WALK_FRAMES[animFrame % 2] *48,100,48,48 ); }
			else if( stateTimer >= 20 ) { game.drawSprite( 4, x+4,y-2,STAND_FRAMES[animFrame] *40,0,40,50 ); }
			else if( stateTimer >= 10 ) { game.drawSprite( 4, x+8,y,176,100,32,48 ); }
			else { game.drawSprite( 4, x+8,y,144,100,32,48 ); }
			break;
		default:
			game.drawSprite( 4, x+4,y-2,STAND_FRAMES[animFrame] *40,0,40,50 ); break;
		
		}
		
	}
	
	final void drawItemGauge(Graphics g) {
		if( itemType == 0 ) return;
		
		g.setFlipMode(Graphics.FLIP_NONE);
		game.drawBox( 86,4,32,32, Graphics.getColorOfRGB(255,255,255),Graphics.getColorOfRGB(0,0,0) );
		g.setFlipMode(Graphics.FLIP_NONE);
		game.drawSprite( 1, 102-( GameCanvas.cellWidths[itemType] >> 1 ),20-( GameCanvas.cellHeights[itemType] >> 1 ), GameCanvas.cellSrcX[itemType],73, GameCanvas.cellWidths[itemType],GameCanvas.cellHeights[itemType] );
		game.fillRectAt( 6,32, 80,2, Graphics.getColorOfRGB(96,96,96) );
		// The bar ends at x 86 and shrinks leftward. With half the duration left, it is 40 px
		// long, starting at x 46.
		game.fillRectAt( 86-( itemTimer *80 / GameCanvas.itemDurations[itemType] ),32, ( itemTimer *80 / GameCanvas.itemDurations[itemType] ),2, Graphics.getColorOfRGB(128,255,255) );
	}
	
	/**
	 * True when either the configured jump key or key 0x16 reads zero. held is passed through to
	 * takeKeyState.
	 */
	private boolean jumpKeyPressed(boolean held) {
		int jumpKey = GameCanvas.jumpKeys[game.jumpKeyIndex];
		if( game.takeKeyState(jumpKey, held) != 0 && game.takeKeyState(0x16,held) != 0 ) { return false; }
		else { return true; }
	}
}
