package com.obtenor.paint.gson;

public class NoteActionRecord {
    /**
     * action takes one of these strings. They are not final, so reassigning them changes the
     * defaults.
     */
    public  static String ADD = "ADD", DELETE = "DELETE", MOVE = "MOVE";

    public String action = ADD;
    public String actionNote = "";  // for deletion and move
    public String targetNote = "";  // for move
    public long usn = 0;
}
