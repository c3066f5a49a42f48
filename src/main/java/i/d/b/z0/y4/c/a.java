package i.d.b.z0.y4.c;

import java.util.Arrays;

public enum a {
    /**
     * BENGALI passes two tags, "beng" then "bng2", to the constructor.
     */
    BENGALI(
            "beng",
            "bng2");

    a(String... tags) {
        // the tag list is built but not kept
        Arrays.asList(tags);
    }
}
