import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes every resource SweeperMidlet.resourcePaths names into the folder given (README: java
 * tools/MakeData.java src/main/resources). Art is placeholder: flat boxes, one colour per resource,
 * lighter for each further frame or cell; the bitmap font draws its digits with an AWT font.
 */
public final class MakeData {
    static File dir;

    // tile ids: 0 empty, 1 ground, 2 stair rising right, 3 floor left with down, 4 ledge floor, 5 wall
    static final int[] TILE_CELLS = { 0, 1, 2, 3, 4, 5 };
    static final int[] TILE_FLAGS = { 0, 1, 2, 8, 4, 1 };
    static final int W = 48, H = 14;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        String[] images = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l" };
        int[][] sizes = { { 64, 64, 1 }, { 120, 120, 1 }, { 122, 28, 1 }, { 100, 30, 1 }, { 66, 60, 1 }, { 66, 60, 1 },
                { 50, 10, 4 }, { 12, 12, 4 }, { 16, 16, 48 }, { 16, 16, 48 }, { 12, 12, 3 }, { 8, 12, 4 } };
        for (int id = 0; id < 12; id++)
            write(images[id], id == 8 || id == 9 ? tileSheet(id) : png(cells(id, sizes[id][0], sizes[id][1], sizes[id][2])));

        // sprite sets 13-21: box width, height, frame count
        int[][] sets = { { 16, 24, 12 }, { 16, 12, 2 }, { 16, 24, 4 }, { 16, 24, 4 }, { 12, 12, 17 }, { 16, 16, 4 },
                { 16, 16, 3 }, { 16, 8, 4 }, { 16, 16, 3 } };
        String[] setPaths = { "n", "o", "p", "q", "r", "s", "t", "u", "v" };
        for (int i = 0; i < sets.length; i++)
            write(setPaths[i], spriteSet(13 + i, sets[i][0], sets[i][1], sets[i][2]));

        // /m: 0 glyph widths (56), 1 glyph set (12), 2 glyph map from ' ' (55)
        byte[] widths = new byte[10];
        byte[] map = new byte[26];
        for (int i = 0; i < map.length; i++)
            map[i] = (byte) (i >= 16 ? i - 16 : -1);
        java.util.Arrays.fill(widths, (byte) 7);
        write("m", pack(new byte[][] { widths, glyphs(), map }));

        // /w entry: animation rows; entry n's row count and the bin's slide (/w:6 row 1) as RESOURCES.md lists
        write("w", pack(new byte[][] { animation(17, 3, -1), animation(2, 3, -1), animation(4, 3, -1), animation(12, 3, -1),
                animation(4, 3, -1), animation(4, 3, -1), animation(3, 3, 1) }));

        // /x: levels 33-38 at 0-5, flags 31 at 6, levels 39-43 at 7-11, flags 32 at 12, level 44 at 13
        byte[][] x = new byte[14][];
        for (int res = 33; res <= 44; res++)
            x[res <= 38 ? res - 33 : res == 44 ? 13 : res - 32] = level(res == 44);
        x[6] = x[12] = tileFlags();
        write("x", pack(x));

        // /y: entry n holds sound entries[n]; 45 and 46 are the looping music
        int[] entries = { 49, 54, 50, 51, 53, 52, 48, 47, 45, 46 };
        byte[][] y = new byte[10][];
        for (int n = 0; n < 10; n++)
            y[n] = midi(entries[n]);
        write("y", pack(y));
    }

    static Color colour(int id, int cell) {
        Color c = Color.getHSBColor(id * 0.137f % 1f, 0.7f, 0.55f);
        for (int i = 0; i < cell; i++)
            c = new Color(Math.min(255, c.getRed() + 12), Math.min(255, c.getGreen() + 12), Math.min(255, c.getBlue() + 12));
        return c;
    }

    /** A row of count flat cells of w x h. */
    static BufferedImage cells(int id, int w, int h, int count) {
        BufferedImage image = new BufferedImage(w * count, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int cell = 0; cell < count; cell++) {
            g.setColor(colour(id, cell));
            g.fillRect(cell * w, 0, w, h);
        }
        return image;
    }

    /** 8 x 6 cells of 16 px: the stair cell is a slope rising to the right, floors a slab on top. */
    static byte[] tileSheet(int id) throws IOException {
        BufferedImage image = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int cell = 0; cell < 48; cell++) {
            int x = cell % 8 * 16, y = cell / 8 * 16;
            g.setColor(colour(id, cell));
            if (cell == 1)
                g.fillPolygon(new int[] { x, x + 16, x + 16 }, new int[] { y + 16, y, y + 16 }, 3);
            else
                g.fillRect(x, y, 16, cell == 2 || cell == 3 ? 4 : 16);
        }
        return png(image);
    }

    static byte[] spriteSet(int id, int w, int h, int frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x53505233);
        out.writeShort(frames);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(0x46444154);
        out.writeInt(0);
        for (int f = 0; f < frames; f++) {
            // frames 5 and up of the item set are the hero's overlay: a band over his head
            int height = id == 17 && f >= 5 ? 4 : h;
            byte[] data = png(cells(id, w, height, f + 1).getSubimage(f * w, 0, w, height));
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(data.length);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static byte[] glyphs() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x53505233);
        out.writeShort(10);
        out.writeShort(7);
        out.writeShort(10);
        out.writeInt(0x46444154);
        out.writeInt(0);
        for (int digit = 0; digit < 10; digit++) {
            BufferedImage image = new BufferedImage(7, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
            g.drawString(Integer.toString(digit), 0, 9);
            byte[] data = png(image);
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(data.length);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /** Row r shows frame r, length frames long; slideRow, if any, is twice as long. */
    static byte[] animation(int rows, int length, int slideRow) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        out.writeShort(rows);
        out.writeShort(rows * length + (slideRow >= 0 ? length : 0));
        for (int r = 0; r < rows; r++) {
            int n = r == slideRow ? 2 * length : length;
            out.writeShort(n);
            out.writeShort(data.size());
            for (int i = 0; i < n; i++)
                data.write(r);
        }
        out.write(data.toByteArray());
        return bytes.toByteArray();
    }

    static byte[] tileFlags() {
        byte[] table = new byte[2 + 2 * TILE_CELLS.length];
        table[1] = (byte) TILE_CELLS.length;
        for (int id = 0; id < TILE_CELLS.length; id++) {
            table[2 + 2 * id] = (byte) TILE_CELLS[id];
            table[3 + 2 * id] = (byte) TILE_FLAGS[id];
        }
        return table;
    }

    /**
     * One layout for every level, ground on row 13. Left to right: items, a wall to fly over, a
     * ledge, stairs up to a floor that down leaves, a bin, trash for 24 sweeps, the hooligans. The
     * tutorial adds the hint markers 240, 239, 241, 243, 238, 242 before what each describes.
     */
    static byte[] level(boolean tutorial) throws IOException {
        byte[] map = new byte[W * H];
        for (int c = 0; c < W; c++)
            map[13 * W + c] = 1;
        map[12 * W + 11] = map[11 * W + 11] = 5; // wall
        for (int c = 14; c < 18; c++)
            map[10 * W + c] = 4; // ledge
        for (int i = 0; i < 3; i++)
            map[(12 - i) * W + 21 + i] = 2; // stair
        for (int c = 24; c < 29; c++)
            map[10 * W + c] = 3; // floor left with down

        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        int[] common = { 255, 2, 12, 247, 5, 12, 248, 6, 12, 249, 7, 12, 248, 15, 9, 245, 31, 12, 250, 44, 12 };
        int[] extra = tutorial ? new int[] { 240, 4, 12, 239, 9, 12, 241, 19, 12, 243, 30, 12, 238, 33, 12, 242, 41, 12 }
                : new int[] { 252, 8, 12, 246, 26, 9, 244, 16, 9, 235, 3, 12, 236, 25, 9, 237, 27, 9, 251, 46, 12 };
        int count = 0;
        for (int pass = 0; pass < 3; pass++) {
            int[] list = pass == 0 ? common : pass == 1 ? extra : new int[] { 254, 34, 12, 254, 35, 12, 254, 36, 12, 254, 37, 12,
                    254, 38, 12, 254, 39, 12 };
            for (int i = 0; i < list.length; i += 3, count++) {
                objects.write(list[i]);
                objects.write(list[i + 1] >> 8);
                objects.write(list[i + 1]);
                objects.write(list[i + 2] >> 8);
                objects.write(list[i + 2]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(W);
        out.writeShort(H);
        out.write(map);
        out.writeShort(count);
        out.write(objects.toByteArray());
        return bytes.toByteArray();
    }

    /** A few notes on one channel; the two music tracks run longer. */
    static byte[] midi(int sound) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int notes = sound <= 46 ? 8 : 3;
        for (int i = 0; i < notes; i++) {
            int key = 48 + (sound * 7 + i * 5) % 24;
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), i * 2 + 2));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    /** Entry n's (offset, length) pair at byte 4n, offsets from the file's start. */
    static byte[] pack(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = 4 * entries.length;
        for (int n = 0; n < entries.length; n++) {
            out.writeShort(offset);
            out.writeShort(entries[n].length);
            offset += entries[n].length;
        }
        for (int n = 0; n < entries.length; n++)
            out.write(entries[n]);
        if (offset > 0xffff)
            throw new IOException("packed file over 64 KB");
        return bytes.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
