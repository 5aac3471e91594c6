/*
 * Holds a mutable 2D float point; the factories zero, of and at each return a new instance, and
 * set copies coordinates into this one.
 */
package com.cyritro.pot.smart.game.findpearl;

public class Vector2 {

	public float x, y;

	private static final Vector2 ZERO = new Vector2(0, 0);

	public Vector2(){
		this(0, 0);
	} 

	private Vector2(float x, float y){
		this.x = x;
		this.y = y;
	}
	 
	public static Vector2 zero(){
		return new Vector2(0,0);
	}
	
	public static Vector2 of(float x, float y){
		return new Vector2(x, y);
	}
	
	public static Vector2 at(float x, float y){
		return new Vector2(x, y);
	}

	/**
	 * Copies the two fields, so later changes to other do not affect this vector.
	 */
	public void set(Vector2 other){
		this.x = other.x;
		this.y = other.y;
	}

	public void set(float x, float y){ 
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString(){
		return "(" + x + ", " + y + ")";
	}

}
