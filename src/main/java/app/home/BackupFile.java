/*
 * Keeps per-profile film marks, a capped set of cache entries and one settings copy under the
 * app's no-backup folder, writing each through AtomicFile. Before any marks file is touched,
 * profileFile checks the name is 32 lowercase hex characters and that the file and its ".bak" and
 * ".new" siblings are not symlinks or non-regular files. saveMarks and writeCopy each read their
 * data back after committing and throw if the bytes differ. The copy methods share the static lock
 * across all instances.
 */
package app.home;

import android.app.Activity;
import android.util.AtomicFile;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public final class BackupFile {
    /**
     * Upper bound on cache files kept after each storeCache; older ones are deleted.
     */
    private static final int CACHE_SLOTS = 40;
    /**
     * Size limit in bytes (262144) for the settings copy, checked on both write and read.
     */
    private static final int COPY_BYTES = 256*1024;
    /**
     * Static, so every instance serializes copy access; readCopy called inside writeCopy re-enters
     * it, which Java monitors allow.
     */
    public static final Object lock = new Object();
    public final java.io.File dir;

    // Mode 2 opens the film marks folder; any other mode opens and creates the cache folder.
    public BackupFile(Activity activity, int mode) {
        switch(mode) {
            case 2: dir = new java.io.File(activity.getNoBackupFilesDir(), "cinema-marks"); break;
            default: dir = new java.io.File(activity.getNoBackupFilesDir(), "cinema-cache"); dir.mkdirs(); break;
        }
    }

    /**
     * Uses the given folder as is and creates nothing; profileFile creates it later if needed.
     */
    public BackupFile(java.io.File dir) { this.dir = dir; }

    public void removeMarks(String p) throws IOException {
        new AtomicFile(profileFile(p)).delete();
        // AtomicFile.delete does not report failure, so all three names are checked afterwards and
        // any one still present throws.
        for(String s:new String[]{"", ".bak", ".new"}) if(new java.io.File(dir,p+s).exists()) throw new IOException("Film marks not removed");
    }

    public boolean hasCopy() throws IOException { synchronized(lock) {
        java.io.File f = lastCopyFile(false);
        // Passing false means the copy folder is never created just to answer the question; a lone
        // ".bak" still counts as a copy.
        return f.isFile() || new java.io.File(f.getPath()+".bak").isFile();
    } }

    // Rejects symlinks and non-regular files for the profile and its AtomicFile siblings.
    public java.io.File profileFile(String p) throws IOException {
        if(p == null || !p.matches("[a-f0-9]{32}")) throw new IOException("Invalid profile");
        // The folder symlink check runs before mkdirs so a link in its place is refused rather
        // than followed.
        java.nio.file.Path d = dir.toPath(); if(Files.isSymbolicLink(d)) throw new IOException("Invalid film marks folder");
        if(!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Film marks folder unavailable");
        java.io.File f = new java.io.File(dir, p);
        for(String s:new String[]{"", ".bak", ".new"}) { java.nio.file.Path x=new java.io.File(dir,p+s).toPath(); if(Files.isSymbolicLink(x)||Files.exists(x,java.nio.file.LinkOption.NOFOLLOW_LINKS)&&!Files.isRegularFile(x,java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid film marks file"); }
        return f;
    }

    public void storeCache(String k, AmbientListener ambient) {
        // Keys must be exactly 64 lowercase hex characters, so a key can never name a path outside
        // dir.
        if(!k.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        java.io.File file=new java.io.File(dir,k); AtomicFile cache=new AtomicFile(file); java.io.FileOutputStream out=null;
        try {
            // Any exception from encoding, writing or trimming is swallowed; failWrite only runs
            // if startWrite had already returned a stream.
            byte[] r=ambient.toBytes(); out=cache.startWrite(); out.write(r); cache.finishWrite(out);
            // Keeps only the newest CACHE_SLOTS cache entries.
            java.io.File[] files=dir.listFiles(new CacheFileFilter()); if(files!=null && files.length>CACHE_SLOTS) { Arrays.sort(files,java.util.Comparator.comparingLong(new LastModifiedFunction())); for(int i=0;i<files.length-CACHE_SLOTS;i++) new AtomicFile(files[i]).delete(); }
        } catch(Exception e) { if(out!=null) cache.failWrite(out); }
    }

    public HomeModel loadMarks(String p) throws IOException {
        java.io.File f = profileFile(p); java.io.File m=new java.io.File(dir,p+".bak"), g=new java.io.File(dir,p+".new");
        // With no base, ".bak" or ".new" file the profile has no marks yet, and an empty model is
        // returned instead of an error.
        if(!f.exists() && !m.exists() && !g.exists()) return new HomeModel(new java.util.LinkedHashMap<>());
        // The limit is checked before each chunk is added, so exactly 32768 bytes loads but 32769
        // throws.
        try (java.io.InputStream in=new AtomicFile(f).openRead()) { java.io.ByteArrayOutputStream b=new java.io.ByteArrayOutputStream(); byte[] x=new byte[2048]; for(int n;(n=in.read(x))!=-1;) { if(b.size()+n>32768) throw new IOException("Film marks too large"); b.write(x,0,n); } return HomeModel.decodeFilmMarks(b.toByteArray()); }
    }

    public byte[] readCopy() throws IOException { synchronized(lock) {
        AtomicFile last=new AtomicFile(lastCopyFile(false)); java.io.ByteArrayOutputStream b=new java.io.ByteArrayOutputStream();
        try(java.io.InputStream in=last.openRead()) { byte[] x=new byte[8192]; for(int n;(n=in.read(x))!=-1;) { if(b.size()+n>COPY_BYTES) throw new IOException("Copy too large"); b.write(x,0,n); } }
        // The bytes go through HomeConfig.load before they are returned, so any exception it
        // raises reaches the caller and nothing is returned.
        byte[] r=b.toByteArray(); HomeConfig.load(new java.io.ByteArrayInputStream(r)); return r;
    } }

    public void writeCopy(byte[] d) throws IOException { synchronized(lock) {
        if(d==null || d.length>COPY_BYTES) throw new IOException("Copy size");
        // The data is passed to HomeConfig.load before anything is written, so an exception there
        // leaves the old copy untouched.
        HomeConfig.load(new java.io.ByteArrayInputStream(d));
        AtomicFile last=new AtomicFile(lastCopyFile(true)); java.io.FileOutputStream out=null;
        // out is set to null after finishWrite so the finally block does not call failWrite on a
        // committed write; a readback mismatch throws with the new file kept.
        try { out=last.startWrite(); out.write(d); last.finishWrite(out); out=null; if(!Arrays.equals(d,readCopy())) throw new IOException("Copy readback mismatch"); }
        finally { if(out!=null) last.failWrite(out); }
    } }

    public java.io.File lastCopyFile(boolean create) throws IOException {
        java.io.File root=dir.getCanonicalFile(), c=new java.io.File(root,"settings-copy-v1");
        if(Files.isSymbolicLink(c.toPath()) || c.exists() && !c.isDirectory()) throw new IOException("Invalid copy folder");
        if(create && !c.exists() && !c.mkdir()) throw new IOException("Copy folder unavailable");
        if(!c.getCanonicalFile().getParentFile().equals(root)) throw new IOException("Copy folder escaped");
        for(String s:new String[]{"","."+"bak",".new"}) { java.io.File t=new java.io.File(c,"last.ghb"+s); if(Files.isSymbolicLink(t.toPath())||t.exists()&&!t.isFile()) throw new IOException("Invalid copy file"); }
        return new java.io.File(c,"last.ghb");
    }

    public void saveMarks(String p, HomeModel state) throws IOException {
        byte[] b=state.encodeFilmMarks(); AtomicFile out=new AtomicFile(profileFile(p)); java.io.FileOutputStream s=out.startWrite();
        try { s.write(b); out.finishWrite(s); } catch(IOException | RuntimeException e) { out.failWrite(s); throw e; }
        // Confirms by decoding the saved file and encoding again, so the check passes only when
        // encoding and decoding give back the same bytes.
        if(!Arrays.equals(b,loadMarks(p).encodeFilmMarks())) throw new IOException("Film marks save unconfirmed");
    }
}
