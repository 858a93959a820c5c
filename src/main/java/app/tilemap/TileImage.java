package app.tilemap;

import javax.microedition.lcdui.Image;

/**
 * Sprite frame. SpriteLayer skips kind 0, defers kind 2, and adds extent to y.
 */
public final class TileImage
{
	public Image image;
	public int kind;
	public int extent;

	public TileImage()
	{
	}
}
