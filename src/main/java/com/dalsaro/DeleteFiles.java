/*
 * Lists the .mp4 file names found in the CarVideo/loop and CarVideo/save folders under external
 * storage, lets the user check several of them, and deletes the checked files once a dialog
 * confirms it. onCreate sets up the views and buttons, then calls setlistview, which runs
 * getFilelist to set the two folder paths and file arrays, followed by setFiles2ListView to turn
 * them into rows. The list holds bare names, so deleteFiles rebuilds each full path from those
 * shared path fields.
 */
package com.dalsaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFiles extends AppCompatActivity {
    private Button btCancel;
    private Button btDelete;
    private TextView tv;
    private ListView filelist;
    /**
     * Backs the adapter; it is cleared and refilled on every refresh and holds file names without
     * their folders.
     */
    private List<String> mlist;
    /**
     * Rebuilt on each Delete press and read later by the dialog's confirm button, so it must stay
     * a field rather than a local.
     */
    private List<String> dellist;


    private File[] mfiles;
    private String mLoopPath;
    private String mSavePath;
    /**
     * Results of listFiles, which can be null if a folder is missing or unreadable;
     * setFiles2ListView checks for that.
     */
    private File[] mListLoopFiles;
    private File[] mListSaveFiles;


    @Override
    protected void onCreate(Bundle savedInstancestate){
        super.onCreate(savedInstancestate);
        setContentView(R.layout.activity_filelist);
        filelist=findViewById(R.id.filelist);
        btCancel=findViewById(R.id.bt_cancel);
        btDelete=findViewById(R.id.bt_delete);
        tv = findViewById(R.id.textView);
        tv.setText(getString(R.string.listTitle));
        mlist=new ArrayList<>();
        // Multiple choice mode lets isItemChecked report each row's checkbox, which
        // deleteSelectedFiles scans.
        filelist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        filelist.setBackgroundColor(Color.LTGRAY);

        filelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedFiles();
            }});
        setlistview();
    }


    /**
     * getFilelist must run first so the paths and arrays are current before rows are built from
     * them.
     */
    private void setlistview(){
        getFilelist();
        setFiles2ListView();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        finish();
    }

    private void deleteSelectedFiles(){
        dellist = new ArrayList<>();
        // With an empty list nothing happens, not even the no-selection message.
        if(filelist.getCount()>0){
            int count = filelist.getCount();
            for(int i=0; i<count; i++){
                if(filelist.isItemChecked(i)==true){
                    dellist.add(filelist.getItemAtPosition(i).toString());
                }
            }
            if(!dellist.isEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.deltitle)
                        .setMessage(R.string.delHelper)
                        .setNegativeButton(R.string.cancel,null)
                        .setPositiveButton(R.string.bt_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFiles(dellist);
                            }
                        });
                builder.show();
            }else{
                showMessage(getString(R.string.msg_nosel));
            }
        }
    }

    private void deleteFiles(List<String> l){
        for(String filename : l){
            String path ;
            // A name containing "loop" maps to the loop folder and any other name to the save
            // folder, so "loop_01.mp4" becomes mLoopPath + "/loop_01.mp4".
            if(filename.contains("loop"))
                path = mLoopPath + "/" +filename;
            else
                path = mSavePath + "/" + filename;
            File file = new File(path);
            // Names that no longer exist on disk are skipped, and the list is rebuilt once after
            // each file that was there.
            if(file.exists()){
                file.delete();
                setlistview(); // refresh listview
                filelist.invalidate();
            }
        }
    }

    private class FilesListAdapter extends ArrayAdapter<String>{
        private Context mContext;

        public FilesListAdapter(Context context, int resource, List<String>objects){
            super(context, resource, objects);
            mContext = context;
        }
    }


    /**
     * Rows list loop files first and then save files, keeping only names that contain ".mp4"
     * anywhere.
     */
    public void setFiles2ListView(){
        mlist.clear();
        if(mListLoopFiles != null && mListLoopFiles.length>0){
            for(File f : mListLoopFiles){
                if(f.getName().contains(".mp4"))
                    mlist.add(f.getName());
            }
        }
        if(mListSaveFiles != null && mListSaveFiles.length>0){
            for(File f: mListSaveFiles){
                if(f.getName().contains(".mp4"))
                    mlist.add(f.getName());
            }
        }
        // This platform layout draws a checkbox on each row, matching the multiple choice mode.
        FilesListAdapter arrayAdapter = new FilesListAdapter(this, android.R.layout.simple_list_item_multiple_choice, mlist);
        filelist.setAdapter(arrayAdapter);

    }

    private void showMessage(String message){
        Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
    }


    private void getFilelist(){
        // Both folder paths hang off the external storage root and are rebuilt on every refresh.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        mLoopPath = file + "/CarVideo/loop";
        mSavePath = file + "/CarVideo/save";
        File loopdir = new File(mLoopPath);
        File savedir = new File(mSavePath);
        mListLoopFiles = loopdir.listFiles();
        mListSaveFiles = savedir.listFiles();

    }
}
