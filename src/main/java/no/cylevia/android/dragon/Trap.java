/*
 * A placed hazard with position, rotation and one of three type codes; remove sets visible to
 * false and keeps the object.
 */
package no.cylevia.android.dragon;

public class Trap {

	boolean visible = true;
	
	float xPos;
	float yPos;
	float degrees;	
	
	int type;
	
	public static final int TRAP_CACTUS = 0;
	public static final int TRAP_ICICLE = 1;
	public static final int TRAP_SPEAR = 2;
	
	public Trap(float xPos, float yPos, float degrees, int type){
		this.xPos = xPos;
		this.yPos = yPos;
		this.type = type;
		this.degrees = degrees;		
	}
	
	public void remove(){
		visible = false;
	}
}
