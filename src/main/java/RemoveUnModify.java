/*
 * Deletes each file under the new directory whose content has the same MD5 digest as some file
 * anywhere under the old directory, then prunes the directories this leaves empty. main parses the
 * arguments, builds a digest-to-path map of the old tree, walks the new tree, and deletes the
 * matching files. Both tree walks collect files through addFileList into static lists that are
 * cleared before each use. Empty-directory removal runs pass after pass until a pass deletes
 * nothing.
 */
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 比对两个目录下各个文件，删除不做任何修改的文件
 */
public class RemoveUnModify {

    //OldFolder 所有文件列表
    private static final List<File> mOldAllFiles = new ArrayList<>();
    //NewFolder 所有文件列表
    private static final List<File> mNewAllFiles = new ArrayList<>();

    public static void main(String[] args) {

        String newPath = "";
        String oldPath = "";
        // The jar name is whatever follows the last slash of the code-source location, and it is
        // used only in the usage message.
        String jarPath = RemoveUnModify.class.getProtectionDomain().getCodeSource().getLocation().toString();
        String jarName = jarPath.substring(jarPath.lastIndexOf("/") + 1);

        // Needs at least four arguments in the order -n path -o path, with the flags matched
        // case-insensitively; any extra arguments are ignored.
        if (args != null && args.length >= 4) {
            if ("-n".equalsIgnoreCase(args[0]) && "-o".equalsIgnoreCase(args[2])) {
                newPath = args[1];
                oldPath = args[3];
            } else {
                System.out.println("error,you can use like this :");
                System.out.println("java -jar " + jarName + " -n NewFolderPath -o OldFolderPath");
                return;
            }
        } else {
            System.out.println("error,you can use like this :");
            System.out.println("java -jar " + jarName + " -n NewFolderPath -o OldFolderPath");
            return;
        }


        File newFile = new File(newPath);
        File oldFile = new File(oldPath);

        // Only existence is checked, so a plain file also passes and addFileList then treats it as
        // a one-file tree.
        if (!newFile.exists()) {
            System.out.println("NewFolder does not exists !");
            return;
        }

        if (!oldFile.exists()) {
            System.out.println("OldFolder does not exists !");
            return;
        }

        /**
         * 获取所有 OldFolder 的所有文件列表
         * key为 md5,value为 文件绝对路径
         */
        Map<String, String> oldFileMap = getAllFileMap(oldFile);

        mNewAllFiles.clear();
        addFileList(newFile, mNewAllFiles);

        if(!mNewAllFiles.isEmpty()) {
            for (File next : mNewAllFiles) {
                String fileMd5 = getFileMd5(next);
                // A file is removed when its content matches any file in OldFolder, whatever its
                // name or relative path. A file that cannot be read has no md5 and is kept.
                if (fileMd5 != null && oldFileMap.containsKey(fileMd5)) {
                    next.delete();
                }
            }

            int removeCount;
            // A directory is listed before its children, so when an empty leaf is deleted its
            // parent has already been checked in that pass. For example, with empty a/b, pass 1
            // deletes b, pass 2 deletes a, and pass 3 returns 0, ending the loop.
            do {
                removeCount = removeEmptyDirectory(newFile);
            } while (removeCount > 0);
        }

        System.out.println("all success !");
    }

    private static Map<String, String> getAllFileMap(File file) {
        HashMap<String, String> result = new HashMap<>();

        if (file != null && file.exists()) {

            mOldAllFiles.clear();
            addFileList(file, mOldAllFiles);

            if(!mOldAllFiles.isEmpty()) {
                for (File f : mOldAllFiles) {
                    // When several old files share content, the last one visited keeps the path;
                    // main only looks at the keys.
                    result.put(getFileMd5(f), f.getAbsolutePath());
                }
            }

        }

        return result;
    }

    /**
     * 计算文件md5值
     *
     * @param f 文件
     * @return 文件md5值，文件无法读取时为 null
     */
    private static String getFileMd5(File f) {
        BigInteger bi = null;
        try {
            // Reads the file in 8 KB blocks, so a large file is never held in memory at once.
            byte[] buffer = new byte[8192];
            int len = 0;
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(f);
            while ((len = fis.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            fis.close();
            byte[] b = md.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, which is
            // consistent on both sides of the comparison.
            bi = new BigInteger(1, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bi == null ? null : bi.toString(16);
    }

    /**
     * 添加所有文件到fileList
     */
    private static void addFileList(File f, List<File> fileList) {
        if (f == null || fileList == null) {
            return;
        }
        if (f.isDirectory()) {

            // list() returns null when the directory cannot be read, and that subtree is then
            // skipped.
            String[] list = f.list();

            if (list == null || list.length == 0) {
                return;
            }

            for (String s : list) {
                File file = new File(f, s);
                addFileList(file, fileList);
            }
        } else if (f.isFile()) {
            fileList.add(f);
        }
    }

    /**
     * These fields hold state for one removeEmptyDirectory pass and are reset at its start.
     */
    private static List<File> mAllDirectorys = new ArrayList<>();
    private static int mRemoveCount;

    /**
     * 删除空文件夹
     */
    private static int removeEmptyDirectory(File file) {
        // The root itself is never added to the list, so it is never deleted even when it ends up
        // empty.
        if (file == null || file.isFile()) {
            return 0;
        }
        mRemoveCount = 0;
        mAllDirectorys.clear();
        getAllDirectoryFiles(file);
        if (!mAllDirectorys.isEmpty()) {
            for (File dir : mAllDirectorys) {
                String[] list = dir.list();
                if (list == null || list.length <= 0) {
                    if (dir.delete()) {
                        mRemoveCount++;
                    }
                }
            }
        }

        return mRemoveCount;

    }

    private static void getAllDirectoryFiles(File root) {
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    mAllDirectorys.add(dirs[i]);
                }
                // The method recurses on files as well; listFiles returns null for them, so the
                // recursion stops there.
                getAllDirectoryFiles(dirs[i]);
            }
        }
    }
}
