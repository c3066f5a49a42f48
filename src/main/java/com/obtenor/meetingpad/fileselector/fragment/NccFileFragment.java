/*
 * Presents files from a FileScanner of type 4 in a grid or a list and returns the tapped file's
 * path and name to the hosting activity. onCreateView inflates the layout, finds the views and
 * sets a grid adapter. onViewCreated, which runs afterwards and uses those view fields, wires item
 * clicks and starts a background scan. The scan result is copied into the shared files list on the
 * main thread, and the adapter built last is notified. Each toggle between grid and list creates a
 * fresh adapter over that list.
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

public class NccFileFragment extends Fragment {

    /**
     * Given to every adapter and only refilled in place, so it stays the list each adapter was
     * built with.
     */
    private List<FileItem> files = new ArrayList<>();

    private FileScanner fileLoader;

    /**
     * Replaced on every toggle; the scan result notifies only the adapter held here at that
     * moment.
     */
    private FileAdapter2 adapter;

    private ListView listView;

    private GridView gridView ;

    private RadioButton tileRadio, listRadio;
    private ImageView emptyImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.fragment_ncc, parent, false);

        listView = view.findViewById(ViewIds.list_file_selector_ncc);
        gridView = view.findViewById(ViewIds.grid_file_selector_ncc);

        LinearLayout listLinear = view.findViewById(ViewIds.ncc_list_linear);
        LinearLayout tileLinear = view.findViewById(ViewIds.ncc_tile_linear);
        final TextView txtTextList = view.findViewById(ViewIds.ncc_text_list);
        final TextView txtTextTile = view.findViewById(ViewIds.ncc_text_tile);

        tileRadio = view.findViewById(ViewIds.ncc_icon_tile);
        listRadio = view.findViewById(ViewIds.ncc_icon_list);
        emptyImage = view.findViewById(ViewIds.ncc_image_empty);

        // The list view gets no adapter until the list control is first clicked. All adapters here
        // take 5 and the files list.
        adapter = new FileAdapter2(getContext(), LayoutIds.item_file_grid, files, 5, true);
        gridView.setAdapter(adapter);

        txtTextTile.setSelected(true);
        tileLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listRadio.setChecked(false);
                tileRadio.setChecked(true);
                txtTextTile.setSelected(true);
                txtTextList.setSelected(false);

                // A fresh adapter per switch means the grid shows the current files even if the
                // scan ended while the list was showing.
                adapter = new FileAdapter2(getContext(), LayoutIds.item_file_grid, files, 5, true);
                gridView.setAdapter(adapter);

                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        });

        listLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tileRadio.setChecked(false);
                listRadio.setChecked(true);
                txtTextList.setSelected(true);
                txtTextTile.setSelected(false);

                // Logs the count at switch time, which is 0 if the scan has not yet delivered.
                Log.d("paint", "ncc file list: " + files.size());

                adapter = new FileAdapter2(getContext(), LayoutIds.item_file_list, files, 5, false);
                listView.setAdapter(adapter);

                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs a context, so it is created here, and before the subscription below uses it.
        fileLoader = new FileScanner(getContext(), 4);

        // Reads the tapped position from files and returns path and name as extras; setResult must
        // come before finish for the caller to get RESULT_OK.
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

        // loadFiles runs on a new thread and the list arrives on the main thread; an exception
        // from loadFiles reaches the error consumer.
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
                        // Clearing first makes a result replace the old contents; an empty scan
                        // shows emptyImage over an empty list.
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
                        // On failure, files and emptyImage keep their previous state.
                        Log.e("paint", "ncc file scan failed", throwable);
                    }
                });
    }

}
