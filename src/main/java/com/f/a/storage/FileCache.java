/*
 * Keeps game files in two index/blob pack pairs: a cache pack under Engine.cacheDir and a head
 * pack under Engine.dataDir. It also keeps plain files under a save directory and Engine.dataDir.
 * reload() parses each index through readIndex and parseEntry into a name-to-Element map, where
 * layer is the byte offset and index the byte length in the blob. readBytes looks a stripped name
 * up in the cache map, then the head map, then on disk. saveFile sends downloads through
 * writeResource or writeHeader into writeEntry, and the path helpers keep save and capture paths
 * inside their base directories.
 */
package com.f.a.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Base64;

import com.f.core.Element;
import com.f.core.Engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileCache {

    private static FileCache instance = null;
    /**
     * Records of the cache pack (map.data index and resource.data blob in Engine.cacheDir), keyed
     * by the name stripProtocol returns; filled by loadMap and extended by writeEntry.
     */
    private HashMap<String, Element> entries = new HashMap<String, Element>();
    /**
     * Records of the head pack (head.dat index plus the resourceFileName blob in Engine.dataDir),
     * filled by loadHead and extended through writeHeader.
     */
    private HashMap<String, Element> headEntries = new HashMap<String, Element>();
    private String resourceFileName = "resource.dat";
    /**
     * Directory for saves and captures; resolvePath and listFiles work relative to it.
     */
    private String baseDir;

    /**
     * Defaults to Engine.dataDir + "save", but a non-empty Engine.saveDir takes precedence.
     */
    private FileCache() {
        baseDir = Engine.dataDir + "save";

        if (Engine.saveDir != null && Engine.saveDir.length() > 0) {
            baseDir = Engine.saveDir;
        }
    }

    /**
     * Skips the write when a locked entry of the same name already holds content whose MD5 matches
     * the new bytes, so an unchanged download leaves the pack untouched; otherwise the record goes
     * to the cache pack.
     */
    private void writeResource(String name, byte[] bytes, boolean isHidden) {
        if (bytes != null && name != null && name.length() > 0) {
            if (hasEntry(name)) {
                String md5 = md5(readResource(name));
                if (md5(bytes).equals(md5)) {
                    return;
                }
            }
            writeEntry(Engine.cacheDir + "map.data", Engine.cacheDir + "resource.data", entries, name, bytes, isHidden);
        }
    }

    /**
     * Same identical-content check as writeResource, but against the head pack, whose files live
     * in Engine.dataDir.
     */
    private void writeHeader(String name, byte[] bytes, boolean isHidden) {
        if (bytes != null && name != null && name.length() > 0) {
            if (hasHeaderEntry(name)) {
                String md5 = md5(readHeader(name));
                if (md5(bytes).equals(md5)) {
                    return;
                }
            }
            writeEntry(Engine.dataDir + "head.dat", Engine.dataDir + this.resourceFileName, headEntries, name, bytes, isHidden);
        }
    }

    /**
     * An entry counts as present only when its locked flag is set; a record parsed with locked 0
     * is treated as absent by every reader here.
     */
    private boolean hasEntry(String name) {
        if (!entries.containsKey(name)) {
            return false;
        }

        return entries.get(name).locked;
    }

    private boolean hasHeaderEntry(String name) {
        if (!headEntries.containsKey(name)) {
            return false;
        }

        return headEntries.get(name).locked;
    }

    /**
     * Redraws a non-ARGB_8888 bitmap onto a new ARGB_8888 one and recycles the input, so callers
     * must use only the returned bitmap.
     */
    private Bitmap toArgb8888(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        if (Bitmap.Config.ARGB_8888 == bitmap.getConfig()) {
            return bitmap;
        }

        Bitmap bitmap_argb8888 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap_argb8888);
        canvas.drawBitmap(bitmap, 0, 0, null);

        bitmap.recycle();

        return bitmap_argb8888;
    }

    /**
     * Reads element.index bytes starting at byte offset element.layer of resource.data, e.g. layer
     * 4096 and index 512 skip 4096 bytes and read 512; in assets mode AssetReader performs the
     * read instead of the file system.
     */
    private byte[] readResource(String name) {
        if (!hasEntry(name)) {
            return null;
        }

        byte[] bytes;
        Element element = entries.get(name);

        // A zero or negative length or a negative offset marks an unusable record, and null is
        // returned without reading.
        if (element == null || element.layer < 0 || element.index <= 0) {
            return null;
        }

        if (Engine.isPackageInAssets) {
            bytes = AssetReader.getInstance().readBytes(Engine.context, Engine.cacheDir + "resource.data", element.layer, element.index);
        }
        else {
            bytes = readFileBytes(Engine.cacheDir + "resource.data", element.layer, element.index);
        }

        // Hidden records are passed through XorCipher.decode in place before being returned.
        if (element.hidden) {
            XorCipher.getInstance().decode(bytes);
        }

        return bytes;
    }

    /**
     * Created on the first call; clear() nulls it, so the next call builds a fresh instance whose
     * maps stay empty until reload() fills them.
     */
    public static FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache();
        }

        return instance;
    }

    /**
     * Returns the lowercase hex MD5, or an empty string for null input or when the digest can't be
     * obtained.
     */
    private String md5(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        BigInteger bigInt = new BigInteger(1, md.digest());
        String md5 = bigInt.toString(16);

        // BigInteger.toString drops leading zero digits, so the hex is left-padded to 32
        // characters; a digest whose first byte is 0x0a yields 31 digits and gets one leading 0.
        int int_count = md5.length();
        if (int_count < 32) {
            for (int i = 0; i < 32 - int_count; i++) {
                md5 = "0" + md5;
            }
        }

        return md5;
    }

    /**
     * Head-pack counterpart of readResource, always reading from the file system at Engine.dataDir
     * + resourceFileName.
     */
    private byte[] readHeader(String name) {
        byte[] bytes;

        if (!hasHeaderEntry(name)) {
            return null;
        }

        Element element = headEntries.get(name);

        if (element == null || element.layer < 0 || element.index <= 0) {
            return null;
        }

        bytes = readFileBytes(Engine.dataDir + this.resourceFileName, element.layer, element.index);

        if (element.hidden) {
            XorCipher.getInstance().decode(bytes);
        }

        return bytes;
    }

    /**
     * Rebuilds entries from map.data; readIndex passes no limit, so only record sizes are checked.
     */
    private void loadMap() {
        entries.clear();

        ByteReader reader;

        if (Engine.isPackageInAssets) {
            byte[] bytes = AssetReader.getInstance().readBytes(Engine.context, Engine.cacheDir + "map.data", -1, -1);
            reader = new ByteReader(bytes);
        }
        else {
            byte[] bytes = readFileBytes(Engine.cacheDir + "map.data", -1, -1);
            reader = new ByteReader(bytes);
        }

        boolean hasIndexError = readIndex(entries, reader);

        // A corrupt index makes the cache pack unusable, so both files are deleted and the map
        // emptied; in assets mode the map instead keeps whatever records parsed before the error.
        if (hasIndexError && !Engine.isPackageInAssets) {
            entries.clear();

            File file = new File(Engine.cacheDir + "map.data");
            file.delete();

            file = new File(Engine.cacheDir + "resource.data");
            file.delete();
        }
    }

    /**
     * Same as loadMap for the head pack, which is always read from the file system, so a corrupt
     * index always deletes head.dat and its data file.
     */
    private void loadHead() {
        headEntries.clear();

        ByteReader reader = new ByteReader(readFileBytes(Engine.dataDir + "head.dat", -1, -1));
        boolean hasIndexError = readIndex(headEntries, reader);

        if (hasIndexError) {
            headEntries.clear();

            File file = new File(Engine.dataDir + "head.dat");
            file.delete();

            file = new File(Engine.dataDir + this.resourceFileName);
            file.delete();
        }
    }

    /**
     * Reads the "_en" file that saveBytes writes for hidden saves and turns it into a string
     * through XorCipher.decodeToString.
     */
    public String readEncrypted(String path) {
        byte[] bytes = readFileBytes(resolvePath(path) + "_en", -1, -1);
        return XorCipher.getInstance().decodeToString(bytes);
    }

    /**
     * Decodes one index record in place and splits it into name bytes, a 4-byte big-endian offset
     * (layer), a 4-byte big-endian length (index), a hidden byte and a locked byte. The name takes
     * whatever remains after the 10 fixed bytes, e.g. a 19-byte record holds a 9-byte name.
     */
    public Element parseEntry(byte[] bytes) {
        XorCipher.getInstance().decode(bytes);

        int nameLength = bytes.length - 4 - 4 - 2;
        byte[] nameBytes = Engine.allocateBytes(nameLength);

        System.arraycopy(bytes, 0, nameBytes, 0, nameLength);

        Element element = new Element();
        String name = new String(nameBytes);
        element.name = name;

        int offset = nameLength;
        int layer = (bytes[offset++] & 0xFF) << 24 | (bytes[offset++] & 0xFF) << 16 | (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);
        element.layer = layer;

        int index = (bytes[offset++] & 0xFF) << 24 | (bytes[offset++] & 0xFF) << 16 | (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);
        element.index = index;

        // For both flags, only the exact value 1 counts as true.
        boolean isHidden = bytes[offset++] == 1;
        element.hidden = isHidden;

        boolean isLocked = bytes[offset] == 1;
        element.locked = isLocked;

        return element;
    }

    /**
     * Empties both maps and drops the singleton; the next getInstance() returns a new object, so
     * references still held to this one see the emptied maps.
     */
    public void clear() {
        if (this.entries == null || this.headEntries == null) {
            return;
        }

        if (this.entries.size() > 0) {
            this.entries.clear();
        }

        if (this.headEntries.size() > 0) {
            this.headEntries.clear();
        }

        instance = null;
    }

    /**
     * Writes the bitmap at quality 100 to the path resolveCapPath derives, creating the file and
     * its directories first; failures are only printed.
     */
    public void saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat type) {
        String relativePath = resolveCapPath(path);

        try {
            File file = new File(relativePath);

            if (!file.exists()) {
                createFile(relativePath);
            }

            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(type, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or updates one record in an index/blob pair and keeps the in-memory map in step. A
     * known name whose locked flag is clear and whose length is unchanged is rewritten at its old
     * offset. Otherwise the bytes are appended at the blob's end with a new offset and length. For
     * known names the 10 fixed bytes are patched in the index; new names get a fresh record
     * appended.
     */
    public void writeEntry(String mapPath, String resourcePath, HashMap<String, Element> elements, String name, byte[] bytes, boolean isHidden) {
        Element found;
        byte[] newBytes = null;
        boolean isNewResource = false;
        boolean packIsMod = false;

        File packMap = new File(mapPath);
        File packRes = new File(resourcePath);

        if (!packMap.exists()) {
            createFile(mapPath);
        }

        if (!packRes.exists()) {
            createFile(resourcePath);
        }

        // Hidden content is stored as returned by XorCipher.decodeBytes, and the record's hidden
        // flag tells readers to run decode on it.
        if (isHidden) {
            bytes = XorCipher.getInstance().decodeBytes(bytes);
        }

        if (elements.containsKey(name)) {
            packIsMod = true;
            found = elements.get(name);

            // A locked record or a change of size sends the content to a new slot at the end of
            // the blob; only an unlocked record of equal length is overwritten where it lies.
            if (found.locked || bytes.length != found.index) {
                isNewResource = true;
            }
        } else {
            isNewResource = true;
            found = new Element();
            elements.put(name, found);

            found.name = name;
            // priority holds the index file offset where this record's 4-byte length prefix will
            // start, e.g. 120 for a 120-byte map file; the patch branch later seeks from it.
            found.priority = (int) packMap.length();
        }

        if (isNewResource) {
            // The content goes at the current end of the blob, e.g. a 3000-byte resource.data and
            // a 512-byte file give layer 3000 and index 512.
            found.layer = (int) packRes.length();
            found.index = bytes.length;
        }

        found.hidden = isHidden;
        // Writing always marks the record locked, which is what makes hasEntry and hasHeaderEntry
        // report it afterwards.
        found.locked = true;

        byte[] nameBytes = found.name.getBytes();

        if (packIsMod) {
            byte[] reservedBytes = Engine.allocateBytes(10); // 4 (layer) 4 (index) 1 (hidden) 1 (locked)

            int value = found.layer;
            reservedBytes[0] = (byte) (value >> 24 & 255);
            reservedBytes[1] = (byte) (value >> 16 & 255);
            reservedBytes[2] = (byte) (value >> 8 & 255);
            reservedBytes[3] = (byte) (value & 255);

            value = found.index;
            reservedBytes[4] = (byte) (value >> 24 & 255);
            reservedBytes[5] = (byte) (value >> 16 & 255);
            reservedBytes[6] = (byte) (value >> 8 & 255);
            reservedBytes[7] = (byte) (value & 255);

            reservedBytes[8] = (byte) (found.hidden ? 1 : 0);
            reservedBytes[9] = 1;

            try {
                RandomAccessFile pack = new RandomAccessFile(packMap, "rw");
                // Skips the 4-byte length prefix and the name to reach the offset field, e.g.
                // priority 120 and a 9-byte name put the write at 133. The 10 fixed bytes are then
                // overwritten after passing through xorWithKey with the name length.
                pack.seek(found.priority + 4 + nameBytes.length);
                reservedBytes = XorCipher.getInstance().xorWithKey(reservedBytes, nameBytes.length);
                pack.write(reservedBytes);
                pack.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isNewResource) {
            // A new record is the name plus 10 fixed bytes, e.g. 15 bytes for a 5-byte name, and
            // is preceded by its own length.
            int length = 0;
            byte[] indexBytes;

            length += nameBytes.length; // name
            length += 4; // layer
            length += 4; // index
            length += 1; // hidden
            length += 1; // locked

            indexBytes = Engine.allocateBytes(4);

            // The length prefix is written low byte first, while layer and index inside the record
            // are written high byte first, the order parseEntry reads them in.
            indexBytes[0] = (byte) (length & 255);
            indexBytes[1] = (byte) (length >> 8 & 255);
            indexBytes[2] = (byte) (length >> 16 & 255);
            indexBytes[3] = (byte) (length >> 24 & 255);

            newBytes = Engine.allocateBytes(length);

            System.arraycopy(nameBytes, 0, newBytes, 0, nameBytes.length);

            int position = nameBytes.length; // position after name

            int value = found.layer;
            newBytes[position] = (byte) (value >> 24 & 255);
            newBytes[position + 1] = (byte) (value >> 16 & 255);
            newBytes[position + 2] = (byte) (value >> 8 & 255);
            newBytes[position + 3] = (byte) (value & 255);

            position += 4; // new position after layer

            value = found.index;
            newBytes[position] = (byte) (value >> 24 & 255);
            newBytes[position + 1] = (byte) (value >> 16 & 255);
            newBytes[position + 2] = (byte) (value >> 8 & 255);
            newBytes[position + 3] = (byte) (value & 255);

            position += 4; // new position after index

            newBytes[position] = (byte) (found.hidden ? 1 : 0);
            newBytes[position + 1] = 1;

            // save to the map
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(packMap, true);
                DataOutputStream outputStream = new DataOutputStream(fileOutputStream);
                outputStream.write(indexBytes);
                // Only the record body goes through XorCipher; the length prefix is written as is.
                outputStream.write(XorCipher.getInstance().decodeBytes(newBytes));
                fileOutputStream.close();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // save to the pack
        try {
            // Appending matches the layer recorded above for new content; reused slots are
            // overwritten at their recorded offset.
            if (isNewResource) {
                FileOutputStream fileOutputStream = new FileOutputStream(packRes, true);
                DataOutputStream outputStream = new DataOutputStream(fileOutputStream);
                outputStream.write(bytes);
                fileOutputStream.close();
                outputStream.close();
            } else {
                RandomAccessFile pack = new RandomAccessFile(packRes, "rw");
                pack.seek(found.layer);
                pack.write(bytes);
                pack.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The string's bytes come from the platform default charset.
     */
    public void saveString(String path, String content, boolean isAppend, boolean isHidden) {
        saveBytes(path, content.getBytes(), isAppend, isHidden);
    }

    /**
     * Hidden saves go to path + "_en", the name readEncrypted, deleteFile and listFiles expect.
     * Without isAppend an existing file is deleted and recreated, so the new bytes replace it;
     * with isAppend they are added at the end.
     */
    public void saveBytes(String path, byte[] bytes, boolean isAppend, boolean isHidden) {
        if (isHidden) {
            path += "_en";
        }

        File file = new File(path);
        File parent = file.getParentFile();

        // create the directories if they do not exist
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        boolean createNewFile = false;

        if (!file.exists()) {
            createNewFile = true;
        } else if (!isAppend) {
            file.delete();
            createNewFile = true;
        }

        if (createNewFile) {
            createFile(path);
        }

        try {
            if (isHidden) {
                XorCipher.getInstance().decodeBytes(bytes);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file, isAppend);
            DataOutputStream outputStream = new DataOutputStream(fileOutputStream);
            outputStream.write(bytes);
            fileOutputStream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * stripProtocol reduces the URL to the key that readBytes later looks up.
     */
    public void saveFile(String originalPath, byte[] bytes, boolean isHidden, boolean insideGamePackage) {
        String resource = stripProtocol(originalPath);

        // While the package is read from the APK its packed files can't take a download, so it
        // is kept in the head cache as mode 1 does.
        if (insideGamePackage && !Engine.isPackageInAssets) {
            this.writeResource(resource, bytes, isHidden);
        } else {
            this.writeHeader(resource, bytes, isHidden);
        }
    }

    /**
     * In assets mode every path counts as available; otherwise the last path segment, without any
     * ?v= suffix, must exist as a regular file in Engine.cacheDir, as getLocalPath builds it.
     */
    public boolean isFileAvailable(String path) {
        if (Engine.isPackageInAssets) {
            return true;
        }

        String pathString = getLocalPath(path);
        File file = new File(pathString);

        if (!file.exists() || !file.isFile()) {
            return false;
        }

        return true;
    }

    /**
     * Any URL containing ?v=, in any letter case, is reported as not cached, so versioned URLs are
     * fetched again; otherwise a locked pack entry or an existing capture file counts as cached.
     */
    public boolean isCached(String path) {
        if (path.toLowerCase().contains("?v=")) {
            return false;
        }

        String resource = stripProtocol(path);

        if (hasEntry(resource) || hasHeaderEntry(resource)) {
            return true;
        }
        else if (path.contains("save/Cap")) {
            // Where saveBitmap wrote the capture.
            File file = new File(resolveCapPath(path));
            return file.exists() && file.isFile();
        }

        return false;
    }

    /**
     * Returns a PNG data URL, or "" for a null bitmap. When either side exceeds maxSize the image
     * is scaled by the smaller of the two ratios, so 2000x1000 with maxSize 500 gives ratios 0.25
     * and 0.5 and a 500x250 image. The input bitmap is recycled, so callers must not use it
     * afterwards.
     */
    public String toDataUrl(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return "";
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > maxSize || height > maxSize) {
            float multiplier = maxSize * 1.0f;
            float x_ratio = multiplier / width;
            float y_ratio = multiplier / height;

            float ratio = (x_ratio > y_ratio) ? y_ratio : x_ratio;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);

            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] bytes = outputStream.toByteArray();

        String encodedImage = "";
        if (bytes != null) {
            // Base64.DEFAULT inserts line breaks, so they are removed to keep the URL on one line.
            encodedImage = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("\n","");
        }

        // free up memory
        bitmap.recycle();

        return encodedImage;
    }

    /**
     * Returns true only when a new file was created; an existing file or a failure gives false.
     */
    public boolean createFile(String path) {
        File file = new File(path);

        boolean result = false;

        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            result = file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sal create file fail, path: " + path);
        }

        return result;
    }

    /**
     * Resolves the name under baseDir, so a name escaping it throws IllegalArgumentException
     * before anything is deleted; isEncrypted targets the "_en" file that saveBytes writes for
     * hidden saves.
     */
    public void deleteFile(String name, boolean isEncrypted) {
        String path = resolvePath(name);
        if (isEncrypted) {
            path += "_en";
        }

        File file = new File(path);
        file.delete();
    }

    public String[] listFiles() {
        // Saves live in baseDir as <key>_en (see resolvePath and saveBytes); the keys are listed.
        File file = new File(baseDir);
        String[] names = file.list();
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith("_en")) names[i] = names[i].substring(0, names[i].length() - 3);
        }
        return names;
    }

    /**
     * Reads through readBytes, so pack entries take precedence over files, and converts any
     * decoded bitmap not in ARGB_8888; exceptions are printed.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;

        try {
            byte[] bytes = readBytes(path);

            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                if (Bitmap.Config.ARGB_8888 != bitmap.getConfig()) {
                    bitmap = toArgb8888(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Checks the cache pack first, then the head pack, and otherwise reads the whole file at the
     * path resolveCapPath gives; a missing file yields null.
     */
    public byte[] readBytes(String path) {
        byte[] bytes = null;

        String resource = stripProtocol(path);

        if (hasEntry(resource)) {
            bytes = readResource(resource);
        }
        else if (hasHeaderEntry(resource)) {
            bytes = readHeader(resource);
        }
        else {
            bytes = readFileBytes(resolveCapPath(path), -1, -1);
        }

        return bytes;
    }

    /**
     * Skips layer bytes and reads index bytes, or with index -1 reads as many bytes as
     * FileInputStream.available reports; a missing file gives null.
     */
    public byte[] readFileBytes(String path, int layer, int index) {
        byte[] bytes = null;

        try {
            File file = new File(path);

            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(path)) {
                    bytes = Engine.allocateBytes(index == -1 ? fis.available() : index);

                    if (layer > 0) {
                        fis.skip(layer);
                    }

                    fis.read(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Joins path onto baseDir and throws IllegalArgumentException when the result would lie
     * outside it.
     */
    public String resolvePath(String path) {
        return joinWithinBase(baseDir + "/", path);
    }

    /**
     * Compares canonical forms, so ".." segments are resolved before the check, but the plain
     * concatenation is returned. The base directory is the parent of base + "x", which is base
     * itself when base ends with a separator. With base /d/save/, "a/b" passes and "../x" resolves
     * to /d/x and throws; an IOException also ends in the throw.
     */
    private String joinWithinBase(String base, String path) {
        File parent = new File(base + "x").getParentFile();
        File baseFile = parent != null ? parent : new File(".");
        try {
            String basePath = baseFile.getCanonicalPath();
            String targetPath = new File(base + path).getCanonicalPath();
            // The trailing separator stops a sibling such as /d/save2 from passing as inside
            // /d/save.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (targetPath.equals(basePath) || targetPath.startsWith(prefix)) {
                return base + path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new IllegalArgumentException("Path outside of base directory: " + path);
    }

    public String getLocalPath(String path) {
        String[] tokens = path.split("/");

        String packageName = "";

        if (tokens.length > 1) {
            packageName = tokens[tokens.length - 1];
        } else {
            packageName = "unknown";
        }

        if (packageName.contains("?v=")) {
            int pos = packageName.indexOf("?v=");
            packageName = packageName.substring(0, pos);
        }

        return Engine.cacheDir + packageName;
    }

    /**
     * Copies the bytes readBytes finds into a temp file in the app's cache directory, marked for
     * deletion on exit, and returns a stream over it, or null on any failure.
     */
    public FileInputStream openTempStream(String path) {
        try {
            String prefix = "temp";
            String suffix = "mp3";

            File file = File.createTempFile(prefix, suffix, Engine.context.getCacheDir());

            file.deleteOnExit();

            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(readBytes(path));
            }

            return new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String stripProtocol(String url) {
        String[] tokens = url.split("://");

        String packageName = "";
        if (tokens.length > 1) {
            packageName = tokens[tokens.length - 1];
        } else {
            packageName = "unknown";
        }

        if (packageName.contains("?v=")) {
            int pos = packageName.indexOf("?v=");
            packageName = packageName.substring(0, pos);
        }

        return packageName;
    }

    public String resolveCapPath(String path) {
        String relativePath;

        int capRelativeStart = path.indexOf("Cap");
        if (capRelativeStart > -1) {
            int vDiff = path.indexOf("?v=");
            if (vDiff > 0) {
                relativePath = path.substring(capRelativeStart, vDiff);
            }
            else {
                relativePath = path.substring(capRelativeStart);
            }

            relativePath = resolvePath(relativePath);
        } else {
            String resourcePath = stripProtocol(path);
            relativePath = joinWithinBase(Engine.dataDir, resourcePath);
        }

        return relativePath;
    }

    /**
     * Both indexes must be read before lookups can find anything; the GC call is only a hint after
     * the read buffers are dropped.
     */
    public void reload() {
        loadMap();
        loadHead();

        System.gc();
    }

    /**
     * Passes -1 so parseIndex skips the offset-range and overlap checks.
     */
    public boolean readIndex(HashMap<String, Element> entries, ByteReader reader) {
        return parseIndex(entries, reader, -1);
    }

    /**
     * Returns true on a corrupt index and leaves in entries every record read before the problem.
     * The first record for a name wins, and later duplicates are skipped. priority is set to the
     * record's start offset in the index. With maxLimit set, each record must end within maxLimit
     * and named records may not overlap.
     */
    public boolean parseIndex(HashMap<String, Element> entries, ByteReader reader, int maxLimit) {
        boolean hasIndexError = true;

        // A missing reader or map is reported as an error.
        if (reader == null || entries == null) {
            return hasIndexError;
        }

        List<Element> layers = new ArrayList<Element>();

        int dataSize = reader.size();

        hasIndexError = false;

        while (!reader.isAtEnd()) {
            int pos = reader.getPosition();
            int size = reader.readInt();

            // if the entry size doesn't make sense, then there is something wrong
            // a record must be larger than its 10 fixed bytes and smaller than the whole index
            if (size <= 10 || size >= dataSize) {
                hasIndexError = true;
                break;
            }

            // if the data can't be read, then there is something wrong
            byte[] bytes = reader.readBytes(size);

            if (size != bytes.length) {
                hasIndexError = true;
                break;
            }

            Element element = parseEntry(bytes);
            element.priority = pos;

            boolean hasName = false;

            if (element.name.length() > 0) {
                if (!entries.containsKey(element.name)) {
                    entries.put(element.name, element);
                    hasName = true;
                }
            }

            // only run this logic if the maxLimit parameter is specified
            if (maxLimit != -1) {
                // For example, layer 900 with index 200 ends at 1100, past a maxLimit of 1000.
                if (element.layer + element.index > maxLimit) {
                    hasIndexError = true;
                    break;
                }

                if (!hasName) {
                    continue;
                }

                // keep the entries sorted by offset to detect overlapping data
                boolean isBehindElement = false;
                boolean isInsertedAhead = false;

                // Finds the first kept record that starts after this one; if it starts before this
                // one ends they overlap (a record at 150 of length 100 overlaps one at 200),
                // otherwise this record is inserted ahead of it so the list stays sorted by
                // offset.
                for (int i = 0; i < layers.size(); i++) {
                    Element target = layers.get(i);

                    if (target.layer > element.layer) {
                        if (target.layer < (element.layer + element.index)) {
                            hasIndexError = true;
                            isBehindElement = true;
                            break;
                        } else {
                            layers.add(i, element);
                            isInsertedAhead = true;
                            break;
                        }
                    }
                }

                if (!hasIndexError) {
                    if (!isInsertedAhead) {
                        if (hasName) {
                            if (layers.size() > 0) {
                                Element target = layers.get(layers.size() - 1);

                                // Added at the end, so the previous last record must end at or
                                // before this one's start; one at 0 with length 100 overlaps a new
                                // one at 50.
                                if (target.layer + target.index > element.layer) {
                                    hasIndexError = true;
                                    break;
                                }
                            }

                            layers.add(element);
                        }
                    }
                } else if (isBehindElement) {
                    break;
                }
            }

        }

        // Reached after early breaks as well, so the reader is cleared whether or not parsing
        // stopped on an error.
        reader.clear();

        return hasIndexError;
    }
}
