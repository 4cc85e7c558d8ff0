package com.brimeno.android.utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * File name, path and type helpers.
 */
public class FileUtils {

    private static final String[][] VIDEO_TYPES = {
            { "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "3gp", "video/3gpp" },
            { "3g2", "video/3gpp2" }, { "mkv", "video/x-matroska" }, { "webm", "video/webm" },
            { "avi", "video/x-msvideo" }, { "flv", "video/x-flv" }, { "wmv", "video/x-ms-wmv" },
            { "asf", "video/x-ms-asf" }, { "mov", "video/quicktime" }, { "mpg", "video/mpeg" },
            { "mpeg", "video/mpeg" }, { "ts", "video/mp2t" }, { "vob", "video/mpeg" },
            { "rm", "application/vnd.rn-realmedia" }, { "rmvb", "application/vnd.rn-realmedia-vbr" },
            { "f4v", "video/mp4" } };

    /** Joins path parts with single separators. */
    public static String combinePath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.length() == 0)
                continue;
            if (sb.length() > 0) {
                boolean endSep = sb.charAt(sb.length() - 1) == File.separatorChar;
                boolean startSep = part.charAt(0) == File.separatorChar;
                if (endSep && startSep)
                    part = part.substring(1);
                else if (!endSep && !startSep)
                    sb.append(File.separatorChar);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /** Deletes the files and folders inside a folder; the folder itself stays. */
    public static void deleteAllFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteAllFiles(f);
            f.delete();
        }
    }

    /** The path of the first file in dir named prefix + "." + one of the extensions, tried in order. */
    public static String findFile(File dir, String prefix, String[] extensions) {
        if (dir == null || !dir.isDirectory())
            return null;
        for (String ext : extensions) {
            File f = new File(dir, prefix + "." + ext);
            if (f.isFile())
                return f.getAbsolutePath();
        }
        return null;
    }

    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The MIME type of a video file by its extension, or null for other files. */
    public static String getMimeType(String path) {
        String ext = getExtension(path);
        for (String[] type : VIDEO_TYPES) {
            if (type[0].equals(ext))
                return type[1];
        }
        return null;
    }

    public static String getNameWithoutExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getFileNameNoEx(String name) {
        return getNameWithoutExt(name);
    }

    /** True when the file is a symbolic link (its canonical path differs from its own). */
    public static boolean isLink(File file) {
        try {
            File parent = file.getParentFile();
            File own = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !own.getCanonicalFile().equals(own.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isVideo(File file) {
        return getMimeType(file.getName()) != null;
    }

    /** Replaces the characters a file name may not hold with '_'. */
    public static String processPathChar(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }
}
