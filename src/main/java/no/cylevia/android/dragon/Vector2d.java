package no.cylevia.android.dragon;

/**
 * Mutable 2D vector for the model's position, speed and forces. set and add return the vector
 * itself, so calls chain.
 */
public class Vector2d {
	private float x;
	private float y;

	public Vector2d(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public Vector2d set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2d add(Vector2d other) {
		x += other.x;
		y += other.y;
		return this;
	}
}
