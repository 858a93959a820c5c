/*
 * Base for one map layer tied to a MultiLayerMap: each subclass reads its data in load, draws
 * through paintRegion, paintClipped and paint, resets per-pass state in update, answers cell
 * queries in getCell and drops its arrays in release.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Layer
{
	protected MultiLayerMap map;

	public Layer(MultiLayerMap inst)
	{
		this.map = inst;
	}

	public abstract void load(DataInputStream dis) throws IOException;

	public abstract void paintRegion(Graphics g, int wx, int wy, int clipw,
	 int cliph, int width, int height);

	public abstract void paintClipped(Graphics g, int x, int y, int w, int h,
	 int clipx, int clipy, int clipw, int cliph);

	public abstract void paint(Graphics g, int wx, int wy,
	 int width, int height);

	protected abstract void update();

	/**
	 * TileLayer returns a stored cell type; ObjectLayer always returns -1.
	 */
	public abstract int getCell(int x, int y);

	public abstract void release();
}
