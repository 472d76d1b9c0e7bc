/*
 * Build step: swaps two resource type ids in what Debian's aapt (v1) wrote.
 *
 * The given com.lantara.creditcardinput.R pins anim at type 0x01 and attr at 0x04, but aapt v1 insists
 * that attr is the first type. So the build lets aapt put attr at 0x01 and anim at 0x04, and this
 * program then exchanges the two ids everywhere: in resources.arsc (type chunks, type names, every
 * reference), in the compiled XML files of the resource package and in the generated R sources.
 *
 * Usage: java tools/ResourceTypeSwap.java RESOURCES.ap_ R_SOURCE_DIR TYPE_A TYPE_B
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ResourceTypeSwap {

    /**
     * The two type ids to exchange (the TT byte of 0x7fTTEEEE). main sets them once, before any
     * rewrite, and every swap helper below reads them.
     */
    private static int typeA;
    private static int typeB;

    /**
     * The arguments are parsed as decimal, so the types come as "1" and "4". The resource package
     * is rewritten in place first, then every file under the R directory whose name ends in
     * R.java.
     */
    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        Path rDir = Paths.get(args[1]);
        typeA = Integer.parseInt(args[2]);
        typeB = Integer.parseInt(args[3]);
        rewriteApk(apk);
        try (Stream<Path> files = Files.walk(rDir)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith("R.java"))::iterator) {
                rewriteR(p);
            }
        }
    }

    /**
     * Swapping is its own inverse. With types 1 and 4, 1 becomes 4, 4 becomes 1 and 2 stays 2, so
     * running the tool twice restores the input.
     */
    private static int swapType(int type) {
        return type == typeA ? typeB : type == typeB ? typeA : type;
    }

    /** A resource id of the app's package (0x7f) with its type swapped; other ids unchanged. */
    private static int swapId(int id) {
        // Ids of other packages, such as framework ids 0x01xxxxxx, keep their types. For
        // 0x7f010003 with types 1 and 4, the type byte 0x01 is cleared by the mask and replaced by
        // 0x04, giving 0x7f040003.
        if ((id >>> 24) != 0x7f) {
            return id;
        }
        int type = (id >> 16) & 0xff;
        return (id & 0xff00ffff) | (swapType(type) << 16);
    }

    private static void rewriteR(Path p) throws IOException {
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        // This only matches lowercase hex literals with the 0x7f package byte. The type digits are
        // rewritten and the four entry digits are copied unchanged.
        Matcher m = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int type = swapType(Integer.parseInt(m.group(1), 16));
            m.appendReplacement(out, String.format("0x7f%02x%s", type, m.group(2)));
        }
        m.appendTail(out);
        Files.write(p, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void rewriteApk(Path apk) throws IOException {
        // All entries go to a sibling .tmp file that replaces the package only after every entry
        // is written. If an exception is thrown, the original stays as it was.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                byte[] data = readAll(in.getInputStream(e));
                // The ByteBuffers wrap data itself, so the rewriters edit the bytes that get
                // written below. They never change a length.
                if (e.getName().equals("resources.arsc")) {
                    rewriteTable(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                } else if (e.getName().endsWith(".xml")) {
                    rewriteXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written. Because the rewrite keeps the length, data.length serves for both
                // sizes. The stream computes these for deflated entries.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Res_value at pos: swaps the id when it is a reference or an attribute reference. */
    private static void rewriteValue(ByteBuffer b, int pos) {
        // In a Res_value the data type is at byte 3 and the data at bytes 4-7. The types 0x01
        // reference, 0x02 attribute, 0x07 dynamic reference and 0x08 dynamic attribute carry
        // resource ids, so they are swapped; other values are left alone.
        int dataType = b.get(pos + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(pos + 4, swapId(b.getInt(pos + 4)));
        }
    }

    // ---- resources.arsc ----

    private static void rewriteTable(ByteBuffer b) {
        // Every chunk starts with type (u16), header size (u16) and total size (u32), which lets
        // the loop hop from chunk to chunk. Only package chunks are visited; the table's global
        // value pool is skipped.
        int headerSize = b.getShort(2) & 0xffff;
        int end = b.getInt(4);
        for (int pos = headerSize; pos < end; pos += b.getInt(pos + 4)) {
            if ((b.getShort(pos) & 0xffff) == 0x0200) {
                rewritePackage(b, pos);
            }
        }
    }

    private static void rewritePackage(ByteBuffer b, int start) {
        int headerSize = b.getShort(start + 2) & 0xffff;
        int end = start + b.getInt(start + 4);
        // The type string pool offset sits after the 8-byte chunk header, the 4-byte package id
        // and the 256-byte package name. Type id n is string n-1, hence the minus one.
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        swapPoolStrings(b, typeStrings, typeA - 1, typeB - 1);
        for (int pos = start + headerSize; pos < end; pos += b.getInt(pos + 4)) {
            int type = b.getShort(pos) & 0xffff;
            // 0x0202 is a type spec chunk and 0x0201 a type chunk. Both keep the type id in the
            // byte at offset 8, and only type chunks hold entries whose values need rewriting.
            if (type == 0x0202) {
                b.put(pos + 8, (byte) swapType(b.get(pos + 8) & 0xff));
            } else if (type == 0x0201) {
                b.put(pos + 8, (byte) swapType(b.get(pos + 8) & 0xff));
                rewriteTypeChunk(b, pos);
            }
        }
    }

    private static void rewriteTypeChunk(ByteBuffer b, int start) {
        int headerSize = b.getShort(start + 2) & 0xffff;
        // The entry count is at 12 and the entries start at 16. The u32 offset array follows the
        // header, and an offset of -1 marks an absent entry.
        int count = b.getInt(start + 12);
        int entriesStart = start + b.getInt(start + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(start + headerSize + 4 * i);
            if (offset == -1) {
                continue;
            }
            int entry = entriesStart + offset;
            int size = b.getShort(entry) & 0xffff;
            int flags = b.getShort(entry + 2) & 0xffff;
            // Flag 0x0001 marks a map entry. It holds a parent reference at +8 and a map count at
            // +12, then that many 12-byte maps, each made of a name (an attribute id, so swapped
            // too) and a Res_value. A plain entry is followed directly by one Res_value.
            if ((flags & 0x0001) != 0) {
                b.putInt(entry + 8, swapId(b.getInt(entry + 8)));
                int maps = b.getInt(entry + 12);
                for (int m = 0, pos = entry + size; m < maps; m++, pos += 12) {
                    b.putInt(pos, swapId(b.getInt(pos)));
                    rewriteValue(b, pos + 4);
                }
            } else {
                rewriteValue(b, entry + size);
            }
        }
    }

    /** Exchanges two strings of equal encoded length in a string pool chunk. */
    private static void swapPoolStrings(ByteBuffer b, int pool, int i, int j) {
        // String offsets follow the pool header and are relative to the strings start stored at
        // +20. Each length is taken as the gap to the next offset. Swapping in place keeps every
        // offset valid only when both strings encode to the same length, as "anim" and "attr" do.
        int headerSize = b.getShort(pool + 2) & 0xffff;
        int stringsStart = pool + b.getInt(pool + 20);
        int a = stringsStart + b.getInt(pool + headerSize + 4 * i);
        int c = stringsStart + b.getInt(pool + headerSize + 4 * j);
        int length = Math.min(b.getInt(pool + headerSize + 4 * (i + 1)) - b.getInt(pool + headerSize + 4 * i),
                b.getInt(pool + headerSize + 4 * (j + 1)) - b.getInt(pool + headerSize + 4 * j));
        // The first string is copied aside before the loop overwrites it, so both sides end up
        // with the other's original bytes.
        List<Byte> first = new ArrayList<>();
        for (int k = 0; k < length; k++) {
            first.add(b.get(a + k));
        }
        for (int k = 0; k < length; k++) {
            b.put(a + k, b.get(c + k));
            b.put(c + k, first.get(k));
        }
    }

    // ---- compiled XML ----

    private static void rewriteXml(ByteBuffer b) {
        // Only binary XML (chunk type 0x0003) is handled; other .xml entries stay untouched.
        if ((b.getShort(0) & 0xffff) != 0x0003) {
            return;
        }
        int end = b.getInt(4);
        for (int pos = b.getShort(2) & 0xffff; pos < end; pos += b.getInt(pos + 4)) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            // 0x0180 is the resource map, a u32 attribute id for each leading string index, so
            // each id is swapped.
            if (type == 0x0180) {
                for (int k = pos + headerSize; k < pos + size; k += 4) {
                    b.putInt(k, swapId(b.getInt(k)));
                }
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                int attributeStart = b.getShort(ext + 8) & 0xffff;
                int attributeSize = b.getShort(ext + 10) & 0xffff;
                int attributeCount = b.getShort(ext + 12) & 0xffff;
                for (int k = 0; k < attributeCount; k++) {
                    rewriteValue(b, ext + attributeStart + k * attributeSize + 12);
                }
            } else if (type == 0x0104) {
                // A CDATA node has a 4-byte string index followed by its Res_value.
                rewriteValue(b, pos + headerSize + 4);
            }
        }
    }
}
