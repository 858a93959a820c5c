/*
 * Holds one scene actor definition read from a binary record whose layout depends on the mode
 * short. A non-negative mode brings five animation bytes and three optional condition bytes; a
 * negative mode brings a four-short box shifted by the offset into absolute coordinates. MapScene
 * reads the active flag and switches it when spawning and removing actors.
 */
package rpg.basic.scene;

import java.io.DataInputStream;

import rpg.basic.script.ScriptData;

/**
 * 场景角色定义——每个 SceneActorInfo 代表一个配置在场景中的角色。
 * 包含坐标、碰撞盒、动画类型、脚本等信息，由 MapScene.loadActorInfos() 从场景数据流读取。
 */
public class SceneActorInfo
{
	/** 是否激活. */
	private boolean active;
	/** 唯一角色 ID. */
	private int id;
	/** 命中中心 X 偏移（像素）. */
	private int offsetX;
	/** 命中中心 Y 偏移（像素）. */
	private int offsetY;
	/** 角色模式（<0 表示碰撞区域模式，>=0 表示动画模式）. */
	private int mode;
	/** 触发条件配置. */
	private boolean[] availables;
	/** 触发条件值. */
	private byte[] conditionValues;
	/** 角色动画索引配置. */
	private byte[] animIndices;
	/** 碰撞盒 [minX, maxX, minY, maxY]. */
	private short[] bounds;
	/** 移动速度. */
	private int speed;
	/** 额外参数表. */
	private byte[] extraData;
	/** 脚本数据集. */
	private ScriptData[] scripts;
	/** 读取完成标记. */
	private boolean loaded;

	public final boolean isActive()
	{
		return this.active;
	}

	public final void deactivate()
	{
		this.active = false;
	}

	public final void activate()
	{
		this.active = true;
	}

	public final boolean isInteractable()
	{
		// Returns true whatever the definition holds.
		return true;
	}

	public final short[] getBounds()
	{
		// Null for definitions with a non-negative mode, which read no box.
		return this.bounds;
	}

	/**
	 * 应用命中中心偏移到碰撞盒。
	 */
	private final void applyOffset()
	{
		// This turns the box into absolute coordinates. With offsetX 100, a box of 0..16 becomes
		// 100..116.
		this.bounds[0] += this.offsetX;
		this.bounds[1] += this.offsetX;
		this.bounds[2] += this.offsetY;
		this.bounds[3] += this.offsetY;
	}

	public final int getSpeed()
	{
		return this.speed;
	}

	public final byte[] getExtraData()
	{
		return this.extraData;
	}

	public final void markLoaded()
	{
		this.loaded = true;
	}

	public final int getActorId()
	{
		return this.id;
	}

	public final int getOffsetX()
	{
		return this.offsetX;
	}

	public final int getOffsetY()
	{
		return this.offsetY;
	}

	public final int getFrameIndex()
	{
		// For non-negative modes only, since animIndices stays null otherwise.
		return this.animIndices[0];
	}

	public final boolean isMirroredX()
	{
		return this.animIndices[3] == 1;
	}

	public final boolean isMirroredY()
	{
		return this.animIndices[4] == 1;
	}

	public final int getMode()
	{
		return this.mode;
	}

	/**
	 * 从数据流读取单条场景角色定义。
	 *
	 * @param stream 输入流
	 * @return 解析后的 SceneActorInfo 实例，读取失败时为 null
	 */
	public static final SceneActorInfo read(DataInputStream stream)
	{
		try
		{
			SceneActorInfo info = new SceneActorInfo();
			info.id = stream.readInt();
			info.offsetX = stream.readShort();
			info.offsetY = stream.readShort();
			info.mode = stream.readShort();
			// The sign of the mode picks the record layout: animation data, or a box.
			if (info.mode >= 0)
			{
				info.animIndices = new byte[5];
				stream.readFully(info.animIndices);
				info.availables = new boolean[3];
				info.conditionValues = new byte[3];
				for (int i = 0; i < 3; i++)
				{
					info.availables[i] = stream.readBoolean();
					// A condition byte follows only a true flag; otherwise its value stays 0.
					if (info.availables[i])
					{
						info.conditionValues[i] = stream.readByte();
					}
				}
			}
			else
			{
				info.bounds = new short[4];
				for (int i = 0; i < 4; i++)
				{
					info.bounds[i] = stream.readShort();
				}
				// Applied only after all four box values are read.
				info.applyOffset();
			}
			info.speed = stream.readByte();
			// Six extra bytes follow only when this flag is true, and extraData stays null
			// otherwise.
			if (stream.readBoolean())
			{
				info.extraData = new byte[6];
				stream.readFully(info.extraData);
			}
			byte scriptCount = stream.readByte();
			info.scripts = new ScriptData[scriptCount];
			for (int i = 0; i < scriptCount; i++)
			{
				info.scripts[i] = ScriptData.read(stream);
			}
			info.markLoaded();
			return info;
		}
		catch (Exception e)
		{
			// Any read failure discards the whole record, and the stream is left partway through
			// it.
			return null;
		}
	}

	/**
	 * Private, so read is the only way instances are made.
	 */
	private SceneActorInfo()
	{
	}
}
