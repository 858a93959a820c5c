/*
 * Keeps a two-level table of FrameEntry values, keyed first by scene id and then by frame id, and
 * writes it to or reads it from a data stream. addFrame always files entries under
 * SceneMap.currentSceneId, while getFrame and removeFrame take the scene explicitly. save writes a
 * flag byte, then a scene count byte, then each scene's id and frame count, then each frame's key,
 * id, x and y. load reads the same layout back and replaces the whole table.
 */
package pzg.extend.text;

import game.scene.SceneMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Frame Cache由一个二维表格构成
 * 两级键分别为场景ID和帧ID
 *
 */
public final class FrameCache {

    private static Hashtable frames = new Hashtable();

    /**
     * An existing scene table is reused, so adding a frame id that is already present replaces its
     * entry; re-putting the scene table is harmless when it was already stored.
     */
    public static void addFrame(int frameId, FrameEntry frame) {
      Hashtable sceneFrames = new Hashtable();
      if (frames.containsKey(new Integer(SceneMap.currentSceneId))) {
        sceneFrames = (Hashtable) frames.get(new Integer(SceneMap.currentSceneId));
      }
      sceneFrames.put(new Integer(frameId), frame);
      frames.put(new Integer(SceneMap.currentSceneId), sceneFrames);
    }

    public static void removeFrame(int sceneId) {
        frames.remove(new Integer(sceneId));
    }

    public static void clearAll() {
        frames = null;
        frames = new Hashtable();
    }

    /**
     * Returns null both when the scene has no table and when the scene lacks that frame id.
     */
    public static FrameEntry getFrame(int sceneId, int frameId) {
        Hashtable framesInScene = (Hashtable) frames.get(new Integer(sceneId));
        if (framesInScene == null) {
            return null;
        } else if (framesInScene.containsKey(new Integer(frameId))) {
            return (FrameEntry) framesInScene.get(new Integer(frameId));
        } else {
            return null;
        }
    }

    public static void load(DataInputStream dis) {
        try {
            byte hasFrames = dis.readByte();
            // A zero flag returns at once and leaves whatever table is already in memory
            // untouched.
            if (hasFrames == 0) {
                return;
            } else {
                if (frames == null) {
                    frames = new Hashtable();
                } else {
                    frames.clear();
                }

                // Field order must match save exactly: scene id byte, frame count int, then per
                // frame a key byte and three ints for id, x and y.
                int sceneNumber = dis.readByte();
                for (int scene = 0; scene < sceneNumber; scene++) {
                    byte sceneId = dis.readByte();
                    Hashtable framesInScene = new Hashtable();

                    int frameNumber = dis.readInt();
                    for (int frame = 0; frame < frameNumber; frame++) {
                        byte key = dis.readByte();
                        FrameEntry value = new FrameEntry();

                        value.setId(dis.readInt());
                        value.setPosition(dis.readInt(), dis.readInt());

                        framesInScene.put(new Integer(key), value);
                    }

                    frames.put(new Integer(sceneId), framesInScene);
                }
            }
        } catch (Exception e) {
            // Any read error is only printed, so scenes read before the failure stay in the table
            // and later ones are missing.
            e.printStackTrace();
        }
    }

    public static void save(DataOutputStream dos) {
        try {
            if (frames == null) {
                dos.writeByte(0);
                return;
            } else {
                dos.writeByte(1);
                // Scene count, scene ids and frame keys are each written as one byte, so only
                // values in -128..127 read back unchanged; frame counts and entry fields use full
                // ints.
                dos.writeByte(frames.size());

                // Hashtable enumeration order is not fixed, but load rebuilds by key, so order
                // does not matter.
                Enumeration scenes = frames.keys();
                while (scenes.hasMoreElements()) {
                    Integer scene = (Integer) scenes.nextElement();
                    dos.writeByte(scene.byteValue());

                    Hashtable framesInScene = (Hashtable) frames.get(scene);
                    dos.writeInt(framesInScene.size());

                    Enumeration frame = framesInScene.keys();
                    while (frame.hasMoreElements()) {
                        Integer indexA = (Integer) frame.nextElement();
                        dos.writeByte(indexA.byteValue());

                        FrameEntry frameInScene = (FrameEntry) framesInScene.get(indexA);

                        dos.writeInt(frameInScene.getId());
                        dos.writeInt(frameInScene.getX());
                        dos.writeInt(frameInScene.getY());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
