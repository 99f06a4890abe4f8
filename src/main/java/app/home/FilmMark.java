/*
 * Immutable film mark that refuses an invalid title and source pair, a rating outside -1..1, or a
 * 0 rating that is not watched, and stores the title trimmed.
 */
package app.home;

public final class FilmMark {
    public final String source;
    public final String title;
    public final int rating; // -1, 0, +1
    public final boolean watched;

    public FilmMark(String t, String s, int r, boolean w) {
        if (!HomeModel.isValidFilmIdentity(t, s) || r < -1 || r > 1 || (r == 0 && !w)) {
            throw new IllegalArgumentException("Invalid film mark");
        }
        title = t.trim();
        source = s;
        rating = r;
        watched = w;
    }

}
