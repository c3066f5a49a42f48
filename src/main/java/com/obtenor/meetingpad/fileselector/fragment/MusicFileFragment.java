/*
 * Lists the files found by a FileScanner of type 1 as a grid or a list and hands the tapped file
 * back to the hosting activity as its result. onCreateView builds the views and a grid adapter.
 * onViewCreated runs after it and relies on the view fields it set; it wires item clicks and
 * starts the scan. The scan runs off the main thread, and its result is copied into the files list
 * on the main thread before the current adapter is notified. Toggling between grid and list builds
 * a new adapter over the same list.
 */
package com.obtenor.meetingpad.fileselector.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pad.files.picker.LayoutIds;
import app.resources2.ViewIds;
import app.filepicker.scan.FileScanner;
import app.filepicker.adapter.FileAdapter2;
import app.filepicker.model.FileItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MusicFileFragment extends Fragment {
    /**
     * This one list object is given to every adapter and is only cleared and refilled, never
     * reassigned.
     */
    private List<FileItem> files = new ArrayList<>();

    private FileScanner fileLoader;

    /**
     * Holds the adapter built last; the scan result notifies only this one.
     */
    private FileAdapter2 adapter;

    private ListView listView;

    private GridView gridView ;

    private RadioButton tileRadio, listRadio;
    private ImageView emptyImage;

    /**
     * Takes no type, unlike the document fragment, so there is nothing to restore after
     * re-creation.
     */
    public MusicFileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.fragment_music, parent, false);
        listView = view.findViewById(ViewIds.list_file_selector_music);
        gridView = view.findViewById(ViewIds.grid_file_selector_music);

        LinearLayout listLinear = view.findViewById(ViewIds.music_list_linear);
        LinearLayout tileLinear = view.findViewById(ViewIds.music_tile_linear);
        final TextView txtTextList = view.findViewById(ViewIds.music_text_list);
        final TextView txtTextTile = view.findViewById(ViewIds.music_text_tile);
        tileRadio = view.findViewById(ViewIds.music_icon_tile);
        listRadio = view.findViewById(ViewIds.music_icon_list);
        emptyImage = view.findViewById(ViewIds.music_image_empty);

        txtTextTile.setSelected(true);
        // Only the grid is given an adapter at creation; the list view stays without one until the
        // list control is clicked. Every adapter here takes 2 and the files list.
        adapter = new FileAdapter2(getContext(), LayoutIds.item_file_grid, files, 2, true);
        gridView.setAdapter(adapter);
        tileLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listRadio.setChecked(false);
                tileRadio.setChecked(true);
                txtTextTile.setSelected(true);
                txtTextList.setSelected(false);

                // A new adapter on each switch means the shown view always reflects the current
                // files, even if the scan finished while the other view was active.
                adapter = new FileAdapter2(getContext(), LayoutIds.item_file_grid, files, 2, true);
                gridView.setAdapter(adapter);

                view.findViewById(ViewIds.grid_file_selector_music).setVisibility(View.VISIBLE);
                view.findViewById(ViewIds.list_file_selector_music).setVisibility(View.GONE);
            }
        });

        listLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tileRadio.setChecked(false);
                listRadio.setChecked(true);
                txtTextList.setSelected(true);
                txtTextTile.setSelected(false);

                // The list adapter uses the list item layout and passes false where the grid
                // passes true.
                adapter = new FileAdapter2(getContext(), LayoutIds.item_file_list, files, 2, false);
                listView.setAdapter(adapter);

                view.findViewById(ViewIds.grid_file_selector_music).setVisibility(View.GONE);
                view.findViewById(ViewIds.list_file_selector_music).setVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because the scan needs a context and must exist before the subscription
        // below calls loadFiles.
        fileLoader = new FileScanner(getContext(), 1);

        // Takes the entry at the tapped position from files and returns its path and name as
        // extras; setResult precedes finish so the caller gets RESULT_OK with this intent.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent result = new Intent();
                result.putExtra("file_path", files.get(i).getPath());
                result.putExtra("file_name", files.get(i).getName());
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().setIntent(result);
                getActivity().finish();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent result = new Intent();
                result.putExtra("file_path", files.get(i).getPath());
                result.putExtra("file_name", files.get(i).getName());
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().setIntent(result);
                getActivity().finish();
            }
        });

        // loadFiles runs on a new thread, and the list is delivered on the main thread so the
        // views can be changed; an exception from loadFiles reaches the error consumer instead.
        Observable.create(new ObservableOnSubscribe<List<FileItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileItem>> e) throws Exception {
                List<FileItem> allItems = fileLoader.loadFiles();
                e.onNext(allItems);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FileItem>>() {
                    @Override
                    public void accept(List<FileItem> pages) throws Exception {
                        // Clear-then-add keeps the same list object. An empty result leaves files
                        // empty and shows emptyImage.
                        files.clear();
                        if(pages.size() != 0){
                            files.addAll(pages);
                            emptyImage.setVisibility(View.GONE);
                        }else {
                            emptyImage.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure, files and emptyImage are left as they were.
                        Log.e("paint", "music file scan failed", throwable);
                    }
                });
    }
}
