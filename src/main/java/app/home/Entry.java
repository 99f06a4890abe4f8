package app.home;

/** Фильм подборки: название, год выпуска (source) и описание. */
public final class Entry {
    public final String title;
    public final String source;
    public final String description;

    public Entry(String title, String source, String description) {
        this.title = title;
        this.source = source;
        this.description = description;
    }
}
