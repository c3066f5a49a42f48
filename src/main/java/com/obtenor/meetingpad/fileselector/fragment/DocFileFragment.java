/*
 * Shows the files found by a FileScanner as a grid or a list and returns the tapped one to the
 * hosting activity as its result. The scanner type is fixed at construction (5, or 3 for anything
 * else) and stored in the fragment arguments, which onViewCreated reads back. onCreateView builds
 * the views and a grid adapter first; onViewCreated then wires item clicks and starts the scan.
 * The scan result is copied into the files list on the main thread, and the current adapter is
 * notified.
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

public class DocFileFragment extends Fragment {

    /**
     * Every adapter here is built with this list object, and it is only cleared and refilled in
     * place, never reassigned.
     */
    private List<FileItem> files = new ArrayList<>();

    private FileScanner fileLoader;

    /**
     * Holds whichever adapter was built last, grid or list; a finished scan notifies only this
     * one.
     */
    private FileAdapter2 adapter;

    private ListView listView;

    private GridView gridView ;

    private RadioButton tileRadio, listRadio;
    private ImageView emptyImage;

    /**
     * Scanner type, kept in the arguments too. Only 3 or 5 is ever stored here.
     */
    private int fileType = 3;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment. This one
     * leaves fileType at 3 until the arguments give the type back.
     */
    public DocFileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.fragment_doc, parent, false);

        listView = view.findViewById(ViewIds.list_file_selector_doc);
        gridView = view.findViewById(ViewIds.grid_file_selector_doc);

        LinearLayout listLinear = view.findViewById(ViewIds.doc_list_linear);
        LinearLayout tileLinear = view.findViewById(ViewIds.doc_tile_linear);
        final TextView txtTextList = view.findViewById(ViewIds.doc_text_list);
        final TextView txtTextTile = view.findViewById(ViewIds.doc_text_tile);
        tileRadio = view.findViewById(ViewIds.doc_icon_tile);
        listRadio = view.findViewById(ViewIds.doc_icon_list);
        emptyImage = view.findViewById(ViewIds.doc_image_empty);

        // Only the grid gets an adapter here; the list view has none until the list control is
        // first clicked. All adapters in this class take 4 and the same files list, and differ
        // only in item layout and the last flag.
        adapter = new FileAdapter2(getContext(), LayoutIds.item_file_grid, files, 4, true);
        gridView.setAdapter(adapter);

        txtTextTile.setSelected(true);
        tileLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listRadio.setChecked(false);
                tileRadio.setChecked(true);
                txtTextTile.setSelected(true);
                txtTextList.setSelected(false);

                // Each switch builds a fresh adapter over the current files, so the view being
                // shown does not depend on an adapter that missed a notify while the other view
                // was active.
                adapter = new FileAdapter2(getContext(), LayoutIds.item_file_grid, files, 4, true);
                gridView.setAdapter(adapter);

                view.findViewById(ViewIds.grid_file_selector_doc).setVisibility(View.VISIBLE);
                view.findViewById(ViewIds.list_file_selector_doc).setVisibility(View.GONE);
            }
        });

        listLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tileRadio.setChecked(false);
                listRadio.setChecked(true);
                txtTextList.setSelected(true);
                txtTextTile.setSelected(false);

                adapter = new FileAdapter2(getContext(), LayoutIds.item_file_list, files, 4, false);
                listView.setAdapter(adapter);

                view.findViewById(ViewIds.grid_file_selector_doc).setVisibility(View.GONE);
                view.findViewById(ViewIds.list_file_selector_doc).setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A re-created fragment gets the type back from its arguments.
        if (getArguments() != null) {
            // For example, new DocFileFragment(5) stores 5; a re-created instance starts at 3 from
            // the no-argument constructor, and this line brings 5 back. If the key is absent, the
            // current value is kept.
            fileType = getArguments().getInt("type", fileType);
        }
        // Built here rather than in the constructor because it needs a context.
        fileLoader = new FileScanner(getContext(), fileType);

        // Returns the tapped entry's path and name as file_path and file_name extras; setResult
        // must come before finish for the caller to receive RESULT_OK with this intent.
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

        // subscribeOn runs loadFiles on a new thread, and observeOn delivers the list on the main
        // thread, where views may be changed. An exception from loadFiles goes to the error
        // consumer.
        Observable.create(new ObservableOnSubscribe<List<FileItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileItem>> e) throws Exception {
                List<FileItem> allItems = fileLoader.loadFiles();
                // RxJava 2 does not pass a null item on, so a null list from loadFiles also ends
                // in the error consumer.
                e.onNext(allItems);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FileItem>>() {
                    @Override
                    public void accept(List<FileItem> pages) throws Exception {
                        // Clearing first makes a result replace earlier contents rather than
                        // append to them; an empty scan leaves files empty and shows emptyImage.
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
                        Log.e("paint", "doc file scan failed", throwable);
                    }
                });
    }

    /**
     * For example, type 5 stores 5, while 0, 3 or 7 all store 3; the stored value, not the raw
     * argument, goes into the arguments.
     */
    public DocFileFragment(int type){
        Log.d("paint", "type:" + type);
        // any type other than 5 falls back to the default 3
        if(type == 5) {
            this.fileType = type;
        } else {
            this.fileType = 3;
        }
        // Arguments survive re-creation of the fragment, unlike the field, which is why
        // onViewCreated reads the type back from them.
        Bundle args = new Bundle();
        args.putInt("type", this.fileType);
        setArguments(args);
        Log.d("paint", "# type:" + type);
    }
}
