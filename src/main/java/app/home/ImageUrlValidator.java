/*
 * Checks lists of image links against a fixed set of allowed hosts and decides when a fetched
 * image has expired.
 */
package app.home;

public abstract class ImageUrlValidator {
    public static final java.util.Set<String> allowedHosts = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList("upload.wikimedia.org","images.unsplash.com","images.pexels.com")));

    /**
     * Only 1, 3, 6, 12 or 24 hours are valid intervals; any other never expires. With h=6,
     * fetched=1000, now=21601000 the age is exactly 6 hours, so it has expired.
     */
    public static boolean isExpired(long now, long fetched, int h) {
        if(h!=1&&h!=3&&h!=6&&h!=12&&h!=24) return false;
        // A time that was never set (0 or less) or a clock that went back also counts as expired.
        return fetched<=0||now<fetched||now-fetched>=h*3600000L;
    }

    public static java.util.List<String> parseImageUrls(String raw) {
        if(raw==null||raw.length()>6000) throw new IllegalArgumentException("Список ссылок слишком большой");
        java.util.ArrayList<String> out=new java.util.ArrayList<>();
        if(raw.isEmpty()) return out;
        // The limit of -1 keeps trailing empty strings, so a trailing newline makes an empty line
        // and is rejected.
        for(String s:raw.split("\\n",-1)) {
            // The size check runs before each new line is added, so an eleventh line throws.
            if(s.isEmpty()||s.length()>1200||!s.equals(s.trim())||out.size()>=10) throw new IllegalArgumentException("Нужно от 1 до 10 прямых HTTPS-ссылок");
            try { java.net.URI u=new java.net.URI(s); String p=u.getRawPath(), h=u.getHost();
                // A path passes if it ends in an image extension or is an Unsplash "/photo-" id;
                // encoded CR or LF anywhere in the line is refused.
                if(!"https".equals(u.getScheme())||!allowedHosts.contains(h)||u.getPort()!=-1||u.getRawUserInfo()!=null||u.getRawQuery()!=null||u.getRawFragment()!=null||p==null||p.isEmpty()||p.contains("..")||(!p.toLowerCase(java.util.Locale.ROOT).matches(".*\\.(jpg|jpeg|png|webp)")&&!(h.equals("images.unsplash.com")&&p.matches("/photo-[A-Za-z0-9_-]+")))||s.matches(".*(?i:%0[ad]).*")) throw new IllegalArgumentException();}
            catch(java.net.URISyntaxException | IllegalArgumentException e){throw new IllegalArgumentException("Нужна прямая HTTPS-ссылка на JPG/PNG/WebP с Wikimedia, Unsplash или Pexels, без параметров и перенаправлений");}
            if(out.contains(s))throw new IllegalArgumentException("Эта ссылка уже добавлена"); out.add(s);}
        return java.util.Collections.unmodifiableList(out); }
}
