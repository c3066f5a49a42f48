/*
 * Reuses FileFragment's browsing unchanged and narrows it with a filename filter that checks on
 * disk whether each entry is a directory.
 */
package com.obtenor.meetingpad.fileselector.fragment;

import com.obtenor.draw.file.fragment.FileFragment;

import java.io.File;

/**
 * PathSelectorActivity's page: the pickers' folder browser, listing folders only.
 */
public class PathSelectFragment extends FileFragment {

    public PathSelectFragment() {
        setFilenameFilter((dir, name) -> new File(dir, name).isDirectory());
    }
}
