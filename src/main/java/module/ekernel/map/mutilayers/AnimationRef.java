package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import module.utils.ResourceUtils;
import pzg.extend.gameUtil.ImageUtil;

/**
 * Sprite frame. ObjectLayer skips kind 0, defers kind 2, and adds extent to y.
 */
public final class AnimationRef
{
	public Image image;
	public int kind;
	public int extent;

	public AnimationRef()
	{
	}

	/**
	 * The type-22 map resource: a 14-byte header, a kind byte, for kind 1 an unsigned extent byte,
	 * a skipped int, then the PNG data.
	 */
	public void load(String path) throws IOException
	{
		DataInputStream frameStream = ResourceUtils.openStream(path, -1);
		try
		{
			// Skip the resource header
			frameStream.readInt();
			frameStream.readInt();
			frameStream.readInt();
			frameStream.readShort();
			kind = frameStream.readByte();
			// Only kind 1 carries an extra byte. It is read as unsigned, so -1 becomes 255.
			if (kind == 1)
			{
				// Unsigned byte
				extent = frameStream.readByte();
				if (extent < 0)
				{
					extent += 256;
				}
			}
			// An int is skipped between the kind fields and the image data.
			frameStream.readInt();
			image = Image.createImage(frameStream);
		}
		finally
		{
			frameStream.close();
		}
		if (GameFlow.introActive && GameScreen.assetVariant == 2)
		{
			image = ImageUtil.getInstance().toGrayscale(image);
		}
	}

	public void release()
	{
		image = null;
	}
}
