/*
 * Stand-in for the RadaeePDF SDK's Matrix: x' = sx * x + dx, y' = sy * y + dy.
 */
package com.radaee.pdf;

public class Matrix {
	final float sx, sy, dx, dy;

	public Matrix(float sx, float sy, float dx, float dy) {
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
	}

	public void Destroy() {
	}
}
