/*
 * Shows scanned video files in a grid or a list that the user can switch between, and returns the
 * tapped file to the host activity. One shared items list backs every adapter, so the scan result
 * and the tile/list toggle stay consistent. onCreateView builds the grid adapter and wires the two
 * mode toggles. onViewCreated then creates the scanner, attaches the item-click handlers and
 * starts the scan. The scan runs on an io thread, and its result replaces the contents of items on
 * the main thread before the current adapter is told to refresh.
 */
package com.obtenor.meetingpad.fileselector.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import app.filepicker.selector.Layouts;
import app.resources2.ViewIds;
import app.filepicker.adapter.FileAdapter2;
import app.filepicker.model.FileItem;
import app.filepicker.scan.FileScanner;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoFileSelectorFragment extends Fragment {

    private ListView listView;
    private GridView gridView;
    private FileAdapter2 adapter;
    /**
     * Passed by reference to every FileAdapter2 built here; it is cleared and refilled in place
     * and never reassigned, so adapters created before or after the scan see the same data.
     */
    private List<FileItem> items = new ArrayList<>();
    private FileScanner loader;
    private RadioButton tileRadio, listRadio;
    private ImageView emptyImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(Layouts.fragment_video, container, false);
        listView = root.findViewById(ViewIds.list_file_selector_video);
        gridView = root.findViewById(ViewIds.grid_file_selector_video);

        LinearLayout llListContainer = root.findViewById(ViewIds.video_list_linear);
        LinearLayout llTileContainer = root.findViewById(ViewIds.video_tile_linear);

        final TextView textList = root.findViewById(ViewIds.video_text_list);
        final TextView textTitle = root.findViewById(ViewIds.video_text_tile);

        tileRadio = root.findViewById(ViewIds.video_icon_tile);
        listRadio = root.findViewById(ViewIds.video_icon_list);
        emptyImage = root.findViewById(ViewIds.video_image_empty);

        // Tile mode is the starting state, so its label is selected and only the grid gets an
        // adapter here; the list view has none until list mode is first chosen.
        textTitle.setSelected(true);
        adapter = new FileAdapter2(getContext(), Layouts.item_file_grid, items, 3, true);
        gridView.setAdapter(adapter);

        llTileContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listRadio.setChecked(false);
                tileRadio.setChecked(true);

                textTitle.setSelected(true);
                textList.setSelected(false);

                // A fresh adapter is built on each switch because grid and list use different item
                // layouts; both wrap the same items list, so nothing is rescanned.
                adapter = new FileAdapter2(getContext(), Layouts.item_file_grid, items, 3, true);
                gridView.setAdapter(adapter);
                // These are the same views as the gridView and listView fields, looked up again
                // from root; exactly one of the two is left visible.
                root.findViewById(ViewIds.grid_file_selector_video).setVisibility(View.VISIBLE);
                root.findViewById(ViewIds.list_file_selector_video).setVisibility(View.GONE);
            }
        });

        llListContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tileRadio.setChecked(false);
                listRadio.setChecked(true);

                textList.setSelected(true);
                textTitle.setSelected(false);

                adapter = new FileAdapter2(getContext(), Layouts.item_file_list, items, 3, false);
                // From here on, adapter refers to the list adapter, so a scan that finishes later
                // refreshes the list rather than the grid.
                listView.setAdapter(adapter);
                root.findViewById(ViewIds.grid_file_selector_video).setVisibility(View.GONE);
                root.findViewById(ViewIds.list_file_selector_video).setVisibility(View.VISIBLE);
            }
        });

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loader = new FileScanner(getContext(), 2);

        // position indexes items directly; the entry's path and name go back as the activity
        // result under the file_path and file_name extras, are also set as the activity's own
        // intent, and the activity then closes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("file_path", items.get(position).getPath());
                intent.putExtra("file_name", items.get(position).getName());

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().setIntent(intent);
                getActivity().finish();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("file_path", items.get(position).getPath());
                intent.putExtra("file_name", items.get(position).getName());

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().setIntent(intent);
                getActivity().finish();
            }
        });

        // loadFiles runs once per view creation, off the main thread; results are delivered on the
        // main thread because the consumer touches views and the adapter.
        Observable.create(new ObservableOnSubscribe<List<FileItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileItem>> emitter) throws Exception
            {
                emitter.onNext(loader.loadFiles());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<FileItem>>() {
            @Override
            public void accept(List<FileItem> fileItems) throws Exception {
                // Cleared first so that an empty result leaves no stale entries; the empty image
                // is shown exactly when the new result is empty.
                items.clear();

                if(fileItems.size() != 0) {
                    items.addAll(fileItems);
                    emptyImage.setVisibility(View.GONE);
                }else {
                    emptyImage.setVisibility(View.VISIBLE);
                }

                // Refreshes whichever adapter the last mode switch installed.
                adapter.notifyDataSetChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On a scan failure, items keeps its previous contents and only the empty image is
                // shown.
                emptyImage.setVisibility(View.VISIBLE);
            }
        });

    }
}
