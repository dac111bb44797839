import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the sources in data/ (texts.txt, levels/N.txt) and the
 * placeholder art described below. Run from the repository root:
 *   java data/BuildData.java     writes src/main/resources/{local.bin,res0.pak,res1.pak,res2.pak,
 *                                theme.mid}
 * Art is flat colour: one colour per image, or a shade of it per frame.
 */
public class BuildData {

    /** Actor sprites for res1.pak, in LevelScreen.actorNames order: name, frame width, frame
     *  height, frame count (as the classes index them), colour, or one colour per frame. */
    static final String[] ACTORS = {
        "anime0 16 24 19 3050E0",   // Player2: frame ids 0..18
        "pickups 8 8 7 E02020,F08020,F0E020,A040C0,F070B0,FFD700,40E0E0", // Pickup: kind-1
        "axe1 8 8 2 B0B0C0", "axe2 8 8 2 E0C060",   // Projectile: frame 0 or 1
        "troll0 16 24 6 608030", "troll1 16 24 6 2E5E2E", // WalkingEnemy: 0..5
        "spider0 16 16 8 202020", "spider1 16 16 8 502060", "spider2 16 16 8 702020", // TurningEnemy: 0..7
        "fish 16 16 6 F09040,F0A050,40A0F0,50B0F0,C0F040,D0F050", // JumpingEnemy: 2 per type 15..17
        "shooter0 16 24 3 802040", "shooter1 16 24 3 808020", // ShooterEnemy: 0..2
        "npc 16 16 4 C09050,B08040,A07030,906020", // MessageBubble: frame type-20
        "boat 32 12 1 8B5A2B",       // BouncingHazard
        "explosion 8 8 3 FFFFA0", "pickupfx 8 8 3 FFFFFF", "smoke 16 16 3 A0A0A0", // Creature effects
        "shot 6 6 2 C02020",         // ShooterEnemy's shot
        "dragonhead 24 16 2 C01010,FF4020", // BossEnemy: 0 patrol, 1 attack
        "dragonneck 12 12 1 901010", "fireball 8 8 2 FF8000", "axe0 8 8 2 D0D0D0"};

    /** Map characters: position = tile index in tiles0/tiles1.png; '~' is water (11, the first of
     *  tiles 11..14), '.' an empty cell (-1). */
    static final String CHARS = "#d=H|T^Wabc~~~~z";
    /** Stored flags per tile: S solid (flag 0), L ladder (flag 1), B both, . neither. The loader
     *  adds flag 4 (a wall TurningEnemy crawls beside) to tiles 4 and 7 itself. */
    static final String FLAGS = "SSSL.BSS........";
    static final String[] TILE_COLOURS = {   // tiles0 (levels 0-5), tiles1 (levels 6-8)
        "40A030 806040 A07040 E0C060 705030 E0C060 208020 909090 60C060 C0C040 C06060 2060E0 3070F0 2060E0 3070F0 FF00FF",
        "606070 504040 807060 E0C060 404050 E0C060 305030 707080 8080A0 A08060 A06060 204080 305090 204080 305090 FF00FF"};

    static final String out = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        write("local.bin", texts("data/texts.txt"));
        Map<String, byte[]> r0 = new LinkedHashMap<>();
        r0.put("splash.png", png(101, 80, 1, "203060"));
        r0.put("ms_logo.png", png(64, 32, 1, "3060C0"));
        r0.put("sleepdragon.png", png(48, 24, 1, "306030"));
        sprite(r0, "z 6 6 3 FFFFFF");   // LoadingScreen: at most 3 frames
        r0.put("scroll_top.png", png(101, 15, 1, "C0A070"));
        r0.put("pointer.png", png(7, 7, 1, "C02020"));
        r0.put("numbers.png", numbers());
        write("res0.pak", pack(r0));
        Map<String, byte[]> r1 = new LinkedHashMap<>();
        for (String a : ACTORS) sprite(r1, a);
        r1.put("sunset.png", png(24, 12, 1, "FF9030"));   // read while res1 is open, tileset 1
        write("res1.pak", pack(r1));
        write("res2.pak", pack(res2()));
        write("theme.mid", midi());
    }

    static void write(String name, byte[] data) throws Exception {
        Files.createDirectories(Path.of(out));
        Files.write(Path.of(out + name), data);
    }

    /** local.bin for TextResources.readStrings: int count, then count writeUTF strings. Source
     *  lines are "id: text"; ids not given are empty; lines starting with ';' are comments. */
    static byte[] texts(String file) throws Exception {
        List<String> t = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            int c = line.indexOf(':');
            if (line.startsWith(";") || c < 0) continue;
            int id = Integer.parseInt(line.substring(0, c).trim());
            while (t.size() <= id) t.add("");
            t.set(id, line.substring(c + 1).trim());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(t.size());
        for (String s : t) d.writeUTF(s);
        return b.toByteArray();
    }

    /** ResourcePack format: int (unused, 0), int directory length (32 per entry), entries of a
     *  24-byte zero-padded name, int offset from the file start and int size, then the data. */
    static byte[] pack(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(32 * entries.size());
        int offset = 8 + 32 * entries.size();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] name = new byte[24];
            byte[] n = e.getKey().getBytes("US-ASCII");
            System.arraycopy(n, 0, name, 0, n.length);
            d.write(name);
            d.writeInt(offset);
            d.writeInt(e.getValue().length);
            offset += e.getValue().length;
        }
        for (byte[] v : entries.values()) d.write(v);
        return b.toByteArray();
    }

    /** res2.pak: the HUD panel, both tile sets (.prop and .png), the three backdrops (copied at
     *  32 px steps by LevelScreen) and N.map from each levels/N.txt. */
    static Map<String, byte[]> res2() throws Exception {
        Map<String, byte[]> r = new LinkedHashMap<>();
        r.put("panel.png", panel());
        for (int s = 0; s < 2; s++) {
            r.put("tiles" + s + ".prop", prop());
            r.put("tiles" + s + ".png", tiles(TILE_COLOURS[s].split(" ")));
        }
        r.put("bg0.png", png(32, 24, 1, "7090B0"));
        r.put("bg1.png", png(32, 40, 1, "806080"));
        r.put("bg2.png", png(32, 24, 1, "503030"));
        for (int i = 0; i < 9; i++) r.put(i + ".map", map(new File("data/levels", i + ".txt")));
        return r;
    }

    /** .prop: short tile count, short stored flags per tile (4), then the flags as bytes, tile by
     *  tile: 0 solid, 1 ladder, 2 unused (0), 3 open (1 where not solid, as for empty cells). */
    static byte[] prop() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(CHARS.length());
        d.writeShort(4);
        for (char f : FLAGS.toCharArray()) {
            boolean solid = f == 'S' || f == 'B';
            d.write(new byte[] {(byte) (solid ? 1 : 0), (byte) (f == 'L' || f == 'B' ? 1 : 0), 0, (byte) (solid ? 0 : 1)});
        }
        return b.toByteArray();
    }

    /** N.map from a level text: map rows of CHARS (all the same length) and object lines
     *  "type x y [extra]" in pixels; ';' starts a comment. Output: int columns, int rows, a byte
     *  per cell column by column (-1 empty), int 0 (no 4-byte entries), int object count, then per
     *  object a type byte, x and y shorts, and one more short (hits, or a sign's text id) for
     *  types 10-23 and 25. */
    static byte[] map(File f) throws Exception {
        List<String> rows = new ArrayList<>();
        List<int[]> objs = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath())) {
            line = line.replaceAll(";.*", "").trim();
            if (line.isEmpty()) continue;
            if (!Character.isDigit(line.charAt(0))) { rows.add(line); continue; }
            String[] p = line.split("\\s+");
            int[] o = new int[p.length];
            for (int i = 0; i < p.length; i++) o[i] = Integer.parseInt(p[i]);
            boolean extra = o[0] >= 10 && o[0] <= 23 || o[0] == 25;
            if (o.length != (extra ? 4 : 3)) throw new Exception(f + ": bad object line: " + line);
            objs.add(o);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int cols = rows.get(0).length();
        d.writeInt(cols);
        d.writeInt(rows.size());
        for (int c = 0; c < cols; c++) {
            for (String row : rows) {
                char ch = row.charAt(c);
                int t = ch == '.' ? -1 : CHARS.indexOf(ch);
                if (t < 0 && ch != '.') throw new Exception(f + ": unknown tile " + ch);
                d.writeByte(t);
            }
        }
        d.writeInt(0);
        d.writeInt(objs.size());
        for (int[] o : objs) {
            d.writeByte(o[0]);
            for (int i = 1; i < o.length; i++) d.writeShort(o[i]);
        }
        return b.toByteArray();
    }

    /** An actor: name.png with the frames side by side, and name.sprite for AnimatedSprite: a
     *  flag byte (1), frame width, frame height. Spec: "name w h frames colour[,colour...]". */
    static void sprite(Map<String, byte[]> r, String spec) throws Exception {
        String[] p = spec.split(" ");
        int w = Integer.parseInt(p[1]), h = Integer.parseInt(p[2]);
        r.put(p[0] + ".png", png(w, h, Integer.parseInt(p[3]), p[4]));
        r.put(p[0] + ".sprite", new byte[] {1, (byte) w, (byte) h});
    }

    /** frames cells of w x h in one row; each cell its own colour from the list, or, for a single
     *  colour, a slightly different shade of it per frame. */
    static byte[] png(int w, int h, int frames, String colours) throws Exception {
        String[] c = colours.split(",");
        BufferedImage img = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < frames; i++) {
            Color col = new Color(Integer.parseInt(c[i % c.length], 16));
            if (c.length == 1) for (int k = 0; k < i % 3; k++) col = col.darker();
            g.setColor(col);
            g.fillRect(i * w, 0, w, h);
        }
        return encode(img);
    }

    /** 16 tiles of 16x16 in one row; ladders are drawn as rails and rungs, water leaves its top
     *  6 rows clear so a boat or fish in it shows. */
    static byte[] tiles(String[] colours) throws Exception {
        BufferedImage img = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(Integer.parseInt(colours[i], 16)));
            char ch = CHARS.charAt(i);
            if (ch == 'H' || ch == 'T') {
                g.fillRect(i * 16 + 2, 0, 2, 16);
                g.fillRect(i * 16 + 12, 0, 2, 16);
                for (int y = 2; y < 16; y += 5) g.fillRect(i * 16 + 2, y, 12, 2);
                if (ch == 'T') g.fillRect(i * 16, 0, 16, 3);
            } else {
                g.fillRect(i * 16, ch == '~' ? 6 : 0, 16, ch == '~' ? 10 : 16);
            }
        }
        return encode(img);
    }

    /** The 101x7 HUD bar; LevelScreen draws score at x 16, coins at 50, lives at 82, so a
     *  coloured mark stands left of each. */
    static byte[] panel() throws Exception {
        BufferedImage img = new BufferedImage(101, 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x302418));
        g.fillRect(0, 0, 101, 7);
        int[][] marks = {{9, 0xE02020}, {43, 0xFFD700}, {75, 0x3050E0}};
        for (int[] m : marks) {
            g.setColor(new Color(m[1]));
            g.fillRect(m[0], 1, 5, 5);
        }
        return encode(img);
    }

    /** numbers.png: ten 3x5 digits side by side (30x5), white on clear; each digit is five rows
     *  of 3 bits, one octal digit per row. */
    static byte[] numbers() throws Exception {
        String[] glyphs = "75557 26227 71747 71717 55711 74717 74757 71111 75757 75717".split(" ");
        BufferedImage img = new BufferedImage(30, 5, BufferedImage.TYPE_INT_ARGB);
        for (int d = 0; d < 10; d++)
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 3; x++)
                    if ((glyphs[d].charAt(y) - '0' & 4 >> x) != 0) img.setRGB(d * 3 + x, y, 0xFFFFFFFF);
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** theme.mid: a type 0 Standard MIDI File, 96 ticks a quarter, 120 bpm, one track of
     *  eighth notes on a flute. */
    static byte[] midi() throws Exception {
        int[] notes = {60, 64, 67, 72, 67, 64, 65, 69, 72, 77, 72, 69, 67, 71, 74, 79, 74, 71, 72, 67, 64, 60};
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 73});
        for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 80, 48, (byte) 0x80, (byte) n, 0});
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        t.writeTo(d);
        return b.toByteArray();
    }
}
