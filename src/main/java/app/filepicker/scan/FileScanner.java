/*
 * Collects files for the picker by one of two routes chosen by storageType. Type 4 walks the
 * "note" folder under each storage volume root, and the subFolder folder too when it differs,
 * collecting every file whose name ends in ".ncc". The other types query the media content
 * provider for images, audio, video, document extensions or PDFs, and turn each cursor row into a
 * FileItem. Only name and path are filled in, and the list comes back empty when nothing matches
 * or no cursor is returned.
 */
package app.filepicker.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.filepicker.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScanner {

  private Context context;

  /**
   * Chooses the source: 0 images, 1 audio, 2 video, 3 documents, 4 folder scan, 5 PDF files. Any
   * other value gives an empty list.
   */
  private int storageType;

  /**
   * Static, so it is shared by every instance: the extra folder name scanned under each volume
   * root in loadFiles.
   */
  public static String subFolder = "note";


  public FileScanner ( Context context, int storageType ) {
    this.context = context;
    this.storageType = storageType;
  }

  /**
   * Depth-first: each subdirectory is fully scanned before the files after it, so items follow
   * listFiles order within each folder, which File does not sort. Folders that are missing,
   * unreadable or empty add nothing. The ".ncc" match is case-sensitive, so "A.NCC" is skipped.
   */
  private void scanDirectory ( File lookupFolder, List<FileItem> items ) {
    if ( lookupFolder.exists () && lookupFolder.canRead () ) {

      File[] files = lookupFolder.listFiles ();
      // listFiles returns null when the path is not a directory or an I/O error occurs.
      if ( files == null || files.length == 0 ) {
        return;
      }

      for ( int i = 0; i < files.length; i++ ) {
        File file = files[ i ];
        if ( file.isDirectory () ) {
          scanDirectory ( file, items );
        } else {
          String name = file.getName ();
          if ( name.endsWith ( ".ncc" ) ) {
            FileItem item = new FileItem ();
            item.setName ( name );
            item.setPath ( file.getAbsolutePath () );

            items.add ( item );
          }
        }
      }
    }
  }

  /**
   * Applies to all FileScanner instances and to every later loadFiles call.
   */
  public static void setSubFolder ( String subFolder ) {
    FileScanner.subFolder = subFolder;
  }


  @SuppressLint({"NewApi", "Range"})
  public List<FileItem> loadFiles () {

    List<FileItem> items = new ArrayList<FileItem> ();

    Cursor cursor = null;

    String[] columns = null;

    // The folder scan bypasses the media provider entirely and returns from this branch.
    if ( storageType == 4 ) {
      StorageManager storageManager = ( StorageManager ) context.getSystemService ( Context.STORAGE_SERVICE );

      StorageVolume[] list = StorageHelper.getVolumeList ( context );

      // getVolumeList gives null when its reflective call fails, and then the empty list is
      // returned.
      if ( list != null ) {
        for ( StorageVolume storageVolume : list ) {
          String rootDir = StorageHelper.getVolumePath ( storageVolume );
          StringBuilder notePath = new StringBuilder ( rootDir );
          notePath.append ( "/note" );

          scanDirectory ( new File ( notePath.toString () ), items );

          // Skipping the case where subFolder is "note" keeps the same folder from being scanned
          // and added twice; with subFolder "books", root/note and then root/books are scanned.
          if ( !subFolder.equals ( "note" ) ) {
            StringBuilder subPath = new StringBuilder ( rootDir );
            subPath.append ( "/" ).append ( subFolder );
            scanDirectory ( new File ( subPath.toString () ), items );
          }

        }
      }

      return items;

    } else {
      // The projection is chosen first and then the matching query is run; the columns chosen here
      // are the ones read back in the cursor loop.
      switch ( storageType ) {
        case 0://图片
          columns = new String[] { MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA };
          break;
        case 1://音频
          columns = new String[] { MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DATA };
          break;
        case 2://视频
          columns = new String[] { MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA };
          break;
        case 3://文档
          columns = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA };
          break;
        case 4:
          columns = new String[] { MediaStore.MediaColumns.DATA };
          break;
        default:
          columns = null;
          break;
      }
      switch ( storageType ) {
        case 0:
          cursor = context.getContentResolver ().query ( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns,null,null,MediaStore.Images.Media.DISPLAY_NAME + " asc" );
          break;
        case 1:
          cursor = context.getContentResolver ().query ( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,columns,null,null,MediaStore.Audio.Media.DISPLAY_NAME + " asc" );
          break;
        case 2:
          cursor = context.getContentResolver ().query ( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,columns,null,null,MediaStore.Video.Media.DISPLAY_NAME + " asc" );
          break;
        case 3:
          // The leading "%" makes each LIKE pattern match any path ending with the extension; each
          // pattern fills one "?" in the selection.
          String[] extensions = { "%.txt","%.pdf","%.doc","%.docx","%.ppt","%.pptx","%.xls","%.xlsx" };

          String selection = "";
          int length = extensions.length;

          // Joins one "_data like ?" clause per extension with " or "; the 8 extensions give 8
          // placeholders, matching the argument array.
          for ( int i = 0; i < length; i++ ) {
            if ( i != 0 ) {
              selection += " or ";
            }

            selection += "_data like ?";
          }
          cursor = context.getContentResolver ().query ( MediaStore.Files.getContentUri ( "external" ),columns,selection,extensions,MediaStore.Files.FileColumns.TITLE + " asc" );
          break;
        case 4:
          selection = "_data like ?";

          String[] value = { "%.ncc" };

          Uri buildUri = Uri.parse ( "content://media/external/file" );
          cursor = context.getContentResolver ().query ( buildUri,columns,selection,value,MediaStore.Files.FileColumns.TITLE + " asc" );
          break;
        case 5:

          selection = "_data like ?";

          value = new String[]{ "%.pdf" };

          buildUri = Uri.parse ( "content://media/external/file" );
          cursor = context.getContentResolver ().query ( buildUri,columns,selection,value,MediaStore.Files.FileColumns.TITLE + " asc" );
          break;
        default:
          break;
      }
      // A null cursor, from an unhandled type or a provider that returns none, yields the empty
      // list.
      if ( cursor == null ) {
        return items;
      }
      String path = null;
      String name = null;

      while ( cursor.moveToNext () ) {
        FileItem item = new FileItem ();
        switch ( storageType ) {
          case 0:
            name = cursor.getString ( cursor.getColumnIndex ( MediaStore.Images.Media.DISPLAY_NAME ) );
            path = cursor.getString ( cursor.getColumnIndex ( MediaStore.Images.Media.DATA ) );
            break;
          case 1:
            name = cursor.getString ( cursor.getColumnIndex ( MediaStore.Audio.Media.DISPLAY_NAME ) );
            path = cursor.getString ( cursor.getColumnIndex ( MediaStore.Audio.Media.DATA ) );
            break;
          case 2:
            name = cursor.getString ( cursor.getColumnIndex ( MediaStore.Video.Media.DISPLAY_NAME ) );
            path = cursor.getString ( cursor.getColumnIndex ( MediaStore.Video.Media.DATA ) );
            break;
          case 3:
          case 4:
          case 5:
            // For file queries no display name is read; the name is the text after the last "/" of
            // the path, and a path with no "/" gives index -1 and so the whole path.
            path = cursor.getString ( cursor.getColumnIndex ( MediaStore.Files.FileColumns.DATA ) );//文件路径
            int nameIndex = path.lastIndexOf ( "/" );
            name = path.substring ( nameIndex + 1 ); //文件名称
            break;
          default:
            break;
        }
        item.setName ( name );
        item.setPath ( path );
        items.add ( item );
      }

      // Closed once every row is read. Items keep the provider's ascending order by display name
      // or title.
      cursor.close ();

      return items;

    }
  }
}
