/*
 * Holds one camera's sensor orientation in degrees and whether it faces front.
 */
package cn.j.guang.ui.helper.cosplay.camera.params;

public class CameraDetails {
	public int orientation;
	public boolean frontFacing;
}
