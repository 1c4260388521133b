package com.calvoto.videotomp3.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tags written into a cut: CutAudioSaveDialog sends it in its "tag" entry and EditTagDialog
 * edits it. An empty genre means none.
 */
public class TagData implements Serializable {

    /**
     * The genres offered before the user's own (GenreStore).
     */
    public static final List<String> defaultGenres = Collections.unmodifiableList(Arrays.asList(
            "Alternative", "Blues", "Classical", "Country", "Dance", "Disco", "Electronic", "Folk",
            "Funk", "Hip-Hop", "Jazz", "Metal", "Pop", "R&B", "Rap", "Reggae", "Rock",
            "Soundtrack", "Techno"));

    public String title;
    public String artist;
    public String album;
    public String trackNo;
    public String albumNo;
    public String year;
    public String genre;
}
