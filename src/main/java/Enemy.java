/*
 * Runs one enemy: spawn() resets it, updateAi() advances it each tick, checkCollision() settles
 * contact with the player and draw() renders it relative to game.scrollY. State 0 is falling after
 * spawn, 1 walking, 2 the kind-5 charge wind-up, -1 stunned and -2 knocked away, while kind 0
 * marks the slot inactive. Y grows downward and the floor is at y = 0. updateMovement() clears
 * groundSegment and groundFlags every tick, so slopes, conveyors and the segment test in
 * checkCollision only apply while land() keeps setting them again.
 */
import com.nttdocomo.ui.Graphics;

final class Enemy {
	GameCanvas game;

	/**
	 * Points per kind, indexed by kind - 1: a stomp pays double, and a jump-over pays once as
	 * pending score.
	 */
	public static final int[] pointTable = {10,15,20,25,30,25};
	public byte kind, state;
	int timer;
	public int posX, posY, prevPosX, prevPosY, velX;
	int baseSpeed, velY;
	public boolean airborne;
	boolean facingLeft;
	public boolean jumpedOver;
	int groundSegment;
	short groundFlags;
	byte carriedItem;
	int animFrame, animTick;
	
	public Enemy (GameCanvas c) {
		game = c;
	}
	
	public final void deactivate() { kind = 0; }
	/**
	 * Plays only while the enemy's screen y is between 0 and 240, so enemies off screen stay
	 * silent.
	 */
	private void playSound(int num) {
		int sy = posY - game.scrollY;
		if( sy + 40 >= 40 && sy <= 240 ) {
			game.playSound(1, num, false);
		}
	}
	public final int getCenterX() { return posX + 20; }
	private int getCenterY() { return posY + 20; }
	public final int getPrevCenterX() { return prevPosX + 20; }

	/**
	 * Snaps onto a surface and keeps its flags and segment for the next updateMovement().
	 */
	public final void land(int y, short flags, int segment) {
		posY = y;
		airborne = false;
		groundSegment = segment;
		groundFlags = flags;
		velY = 0;

		if( airborne ) { timer = 0; }
		// A bounce surface relaunches at velY -27, and beside a side edge it clamps the enemy and
		// turns it round.
		if( (flags & 0x80) != 0 ) { // BOUNCE!!
			airborne = true; velY = -27;
			playSound(10);
			if( getCenterX() - 12 <= 0 ) {
				posX = -8; velX = -velX; facingLeft = !facingLeft;
			}
			if( getCenterX() + 12 >= 240 ) {
				posX = 208; velX = -velX; facingLeft = !facingLeft;
			}
		}
		// Any non-negative state gets walking speed back, which also ends a charge leap. Note that
		// facingLeft gives a positive velX.
		if( state >= 0 ) {
			velX = ( facingLeft ) ? baseSpeed : -baseSpeed;
			if( state == 0 ) state = 1;
		}
	}

	/**
	 * Ignored while already stunned, so repeated hits cannot restart the 20-tick timer.
	 */
	public final void startStun() {
		if( state == -1 ) return;
		
		velX = 0;
		state = -1;
		timer = 20;
		GameCanvas.spawnEffect((byte) 3, posX + 20, posY + 20);
		playSound(11);
	}
	
	/**
	 * If the jump-over reward was already queued, it is taken back out of the pending score, so
	 * only the doubled stomp points count.
	 */
	private void startLaunch() {
		game.addScore(pointTable[kind - 1] + pointTable[kind - 1]);
		state = -2;
		if( jumpedOver ) { game.addPending( -pointTable[kind - 1] ); }
		carriedItem = 0;
		GameCanvas.spawnEffect((byte) 4, posX + 20, posY + 20);
	}

	/**
	 * speeds is indexed by kind, so kind must be 0..5. The enemy starts airborne in state 0 and
	 * falls until land() sets it walking.
	 */
	public final void spawn(byte kind, boolean faceLeft, int sx, int sy, byte item) {
		final int[] speeds = { 0,5,3,7,5,5 };
		
		this.kind = kind; prevPosX = posX = sx; posY = prevPosY = sy;
		state = 0; timer = 0; velX = velY = 0; facingLeft = faceLeft;
		airborne = true; jumpedOver = false;
		groundSegment = 0; groundFlags = 0;
		animFrame = animTick = 0;
		baseSpeed = speeds[kind];
		carriedItem = item;
	}

	/**
	 * Both hit boxes are 24 px wide around their centres.
	 */
	public final void checkCollision(Player pl) {
		if( pl.getCenterX() - 12 <= getCenterX() + 12 && 
			pl.getCenterX() + 12 >= getCenterX() - 12 ) { 
			if( pl.getCenterY() - 16 <= posY+40 && 
				pl.posY+48 >= getCenterY() - 12 ) { 
				// When the player's last ceiling hit was on the segment this enemy stands on, the
				// contact does nothing.
				if( pl.bumpedSegment == groundSegment && groundSegment != -1 ) { 
				} else {
					// stomped from above, or touched while invincible
					if( pl.prevPosY + 48 < prevPosY + 26 || pl.invincibleTimer > 0 ) {
						pl.stomp(carriedItem); startLaunch(); 
					} else { 
						if( pl.invincibleTimer <= 0 ) { pl.takeDamage( prevPosX >= pl.prevPosX ); startStun(); } 
					}
					return;
				}
			}
			else if( !jumpedOver && pl.jumping ) {
				// passed under the airborne player
				if( posY > pl.posY && posY < pl.posY + 136 ) {
					// Counts as a jump-over when the left/right order flips between frames. For
					// example, the enemy was at 100 and the player at 90, and now they are at 80
					// and 95.
					if( ( prevPosX > pl.prevPosX ) != ( posX > pl.posX ) ) {
						jumpedOver = true; game.addPending( pointTable[kind - 1] );
					}
				}
			}
		}
	}

	public final void updateAi(Player pl) {
		// Stunned enemies still fall and slide. When the timer runs out they go straight to
		// walking, at the speed given by their facing.
		if( state == 0 ) { updateMovement(); }
		else if( state == -1 ) {
			updateMovement();
			timer--;
			if( timer <= 0 ) { state = 1; velX = ( facingLeft ) ? baseSpeed : -baseSpeed; }
		}
		else if( state == -2 ) {
			// A knocked-away enemy ignores ground and falls 20 px per tick until it is 240 below
			// the player.
			posY += 20;
			if( posY >= pl.posY + 240 ) { deactivate(); }
		}
		else {
			switch(kind) {
			case 1: case 2: case 3: updateMovement(); break;
			case 4:
				// Kind 4 hops once every 8 grounded ticks.
				if( !airborne && ++timer >= 8 ) { timer = 0; velY = -27; airborne = true; playSound(10); }
				updateMovement(); break;
			case 5:
				if( state == 1 ) {
					updateMovement();
					timer++;
					// Kind 5 winds up a charge after 6 walking ticks. It must be grounded, with
					// the player's centre from 32 above to 80 below its own, and within 96 px in
					// the direction it faces.
					if( timer >= 6 && !airborne && getCenterY() > pl.getCenterY() - 32 && getCenterY() < pl.getCenterY() + 80 ) {
						if( ( ( facingLeft && getCenterX() < pl.getCenterX() && getCenterX() + 96 > pl.getCenterX() ) ) || ( !facingLeft && getCenterX() > pl.getCenterX() && getCenterX() - 96 < pl.getCenterX() ) ) { 
							timer = 0; state = 2; // CHARGE
						}
					}
				} else if( state == 2 ) {
					timer++;
					// After 3 wind-up ticks it leaps at velY -48 and velX ±10, then goes back to
					// state 1.
					if( timer >= 3 ) { timer = 0; velY = -48; velX = ( facingLeft ) ? 10 : -10; state = 1; airborne = true; playSound(10); }
				}
				break;
			default: break;
			}
		}
		// animFrame alternates between 0 and 1, changing every second tick.
		animTick++;
		if( animTick >= 2 ) { 
			animTick = 0; 
			animFrame++; 
			if( animFrame >= 2 ) animFrame = 0;
		}
	}

    private void updateMovement() {
    	prevPosX = posX;
    	prevPosY = posY;
    	velY += 8;
    	// A grounded enemy has velY 0, which becomes 8 here and stays grounded. Only a second tick
    	// without land() pushes velY past 8.
    	if( velY > 8 ) { airborne = true; }
    	if( velY > 40 ) { velY = 40; }
    	posX += velX;
		posY += velY;
		
		// Ground flag bits shift the enemy 2 px per tick. Bit 0x100 also follows the segment
		// surface and its tilt.
		if( ( groundFlags & 7 ) == 3 ) { posX -= 2; }
		if( ( groundFlags & 7 ) == 4 ) { posX += 2; }
		if( ( groundFlags &8 ) != 0 ) { posX += 2; }
		if( ( groundFlags &0x10 ) != 0 ) { posX -= 2; }
		if( ( groundFlags &0x100 ) != 0 ) { posY += game.segmentSurfaceY(groundSegment, getCenterX()); 
			int type = game.tiltDirection(groundSegment);
			if( type == 1 ) { posX += 2; posY += 2; } 
			else if( type == -1 ) { posX -= 2; posY += 2; }
		}
		
		groundSegment = -1;
		groundFlags = 0;
		
		// Clamps posX to -8..208. Only grounded enemies turn round at an edge.
		if( getCenterX() - 12 < 0 ) { 
			posX = -8; if( !airborne ) { velX = -velX; facingLeft = !facingLeft; } }
		if( getCenterX() + 12 > 240 ) { 
			posX = 208; if( !airborne ) { velX = -velX; facingLeft = !facingLeft; } }
		if( posY > game.scrollY + 400 ) { deactivate(); }
		// Floor at y 0. An enemy landing there with posX <= 8 is removed.
		if( posY + 40 >= 0 ) { land(-40, (short) 0, 0); if( posX <= 8 ) deactivate(); }
    }

	public final void draw(Graphics g) {
		int x = posX;
		int y = posY - game.scrollY;
		
		if( y + 40 < -200 || y > 240 ) return;
		else if( y + 40 < 40 ) {
			// above the visible area: draw a small marker instead
			int pos = ( 200 + ( y + 40 ) ) / 60;
			game.drawSprite( 1, x+12,40, pos <<4,24,16,16 );
			return;
		}
		
		if( carriedItem != 0 ) {
			g.setFlipMode(Graphics.FLIP_NONE);
			game.drawSprite( 1, getCenterX()-( GameCanvas.cellWidths[carriedItem] >> 1 ),y,GameCanvas.cellSrcX[carriedItem],73,GameCanvas.cellWidths[carriedItem],GameCanvas.cellHeights[carriedItem] );
		}
		
		if( facingLeft ) { g.setFlipMode(Graphics.FLIP_HORIZONTAL); } else { g.setFlipMode(Graphics.FLIP_NONE); }
		
		// Stun frames advance every 3 timer ticks, 32 px apart.
		if( state == -1 ) { game.drawSprite( 5, x+4,y,((20-timer) /3) <<5,80,32,40 ); }
		else if( state == -2 ) { game.drawSprite( 5, x+4,y,0,80,32,40 ); }
		else if( state == 2 ) { game.drawSprite( 5, x+4,y,0,40,32,40 ); } // CHARGE
		else if( airborne ) {
			if( velY < 0 ) { game.drawSprite( 5, x+4,y,64,40,32,40 ); }
			else { game.drawSprite( 5, x+4,y,32,40,32,40 ); }
		} else {
			if( kind == 5 || kind == 4 ) { game.drawSprite( 5, x,y,animFrame * 40,0,40,40 ); }
			else { game.drawSprite( 5, x,y+8,80+animFrame *40,0,40,32 ); }
		}
		
	}
}
