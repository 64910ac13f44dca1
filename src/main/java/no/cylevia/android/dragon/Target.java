/*
 * A placed target with position, rotation and a type code that SoundTool maps to an animal call;
 * remove sets visible to false and keeps the object.
 */
package no.cylevia.android.dragon;

public class Target {

	boolean visible = true;
	
	float xPos;
	float yPos;
	float degrees;	
	int type;
	
	public static final int TARGET_TYPE_COW = 0;
	public static final int TARGET_TYPE_GOAT = 1;
	public static final int TARGET_TYPE_PIG = 2;
	public static final int TARGET_TYPE_SHEEP = 3;
	public static final int TARGET_TYPE_OWL = 4;
	
	public Target(float xPos, float yPos, float degrees, int type){
		this.xPos = xPos;
		this.yPos = yPos;
		this.type = type;
		this.degrees = degrees;		
	}
	
	public void remove(){
		visible = false;
	}
}
