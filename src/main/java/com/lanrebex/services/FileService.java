/*
 * Keeps an index, files.json in a folder on external storage, that maps each file's key to its
 * LocalFileModel JSON. The key is the stored fileHash or, when that is empty, an MD5 of the title.
 * The same key names the local copy in the media folder. The static files field is the in-memory
 * index: readFileMapping loads it or writes a fresh empty one, and each saveFile rewrites the
 * whole index on disk and then reloads it. A file counts as synced once a local file exists whose
 * byte length equals its recorded fileSize; downloads themselves go through DownloadService.
 */
package com.lanrebex.services;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanrebex.models.LocalFileModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileService
{
    /**
     * Cached folder paths; null until the first getRootFolder or getMediaFolder call.
     */
    public static String rootFolderPath;
    public static String mediaFolderPath;
    public static final String MEDIA_FOLDER_NAME = "media";
    public static final String ROOT_FOLDER_NAME = "telralia";
    public static final String FILE_MAPPING_NAME = "files.json";
    /**
     * In-memory index from key to file JSON; null until readFileMapping runs. saveFile uses it
     * without a null check, so init or readFileMapping must run first.
     */
    public static JSONObject files;
    public static String fileMappingPath;


    /**
     * mkdir creates only the last level, and the path is cached whether or not it succeeded, so
     * later calls never retry the creation.
     */
    public static String getRootFolder()
    {
        if (rootFolderPath != null)
        {
            return rootFolderPath;
        } else
        {
            String sdCard = Environment.getExternalStorageDirectory().toString();
            String path = sdCard + File.separator + ROOT_FOLDER_NAME;
            File rootFolder = new File(path);

            if (!rootFolder.exists())
            {
                rootFolder.mkdir();
            }
            rootFolderPath = path;
            return path;
        }
    }

    /**
     * Goes through getRootFolder first so the parent exists before mkdir creates the media folder
     * under it.
     */
    public static String getMediaFolder()
    {
        String mediaFolder;
        if (FileService.mediaFolderPath != null)
        {
            mediaFolder = FileService.mediaFolderPath;
        } else
        {
            String rootFolder = getRootFolder();
            String path = rootFolder + File.separator + MEDIA_FOLDER_NAME;
            File mediaFolderFile = new File(path);
            if (!mediaFolderFile.exists())
            {
                Log.i("FileService", "Create Media folder");
                mediaFolderFile.mkdir();
            }
            FileService.mediaFolderPath = path;
            mediaFolder = path;
        }
        return mediaFolder;
    }

    /**
     * Computed once from the root folder, so the first call also creates that folder.
     */
    public static String getFileMappingPath()
    {
        if (fileMappingPath != null)
        {
            return fileMappingPath;
        } else
        {
            fileMappingPath = getRootFolder() + File.separator + FILE_MAPPING_NAME;
            return fileMappingPath;
        }
    }

    /**
     * Loads the index; call before saveFile or syncFile.
     */
    public  static void init()
    {
        readFileMapping();
    }

    /**
     * Returns false without any checks when path is empty. Otherwise the flag becomes true only if
     * the file exists and its length, written as a decimal string, equals fileSize exactly. For
     * example, fileSize "1048576" and a 1,048,576-byte file give true, while a partly downloaded
     * file gives false. saveFile runs only when the flag changes, so repeated checks do not
     * rewrite the index.
     */
    public static boolean isFileSynced(LocalFileModel localFileModel)
    {
        boolean res = false;
        if (localFileModel.path != null && !localFileModel.path.equals(""))
        {
            File file = new File(localFileModel.path);
            if (file.exists() &&
                    localFileModel.fileSize.equals(Long.toString(file.length())))
            {
                if (!localFileModel.isSynced)
                {
                    localFileModel.isSynced = true;
                    saveFile(localFileModel);
                }
            } else
            {
                if (localFileModel.isSynced)
                {
                    localFileModel.isSynced = false;
                    saveFile(localFileModel);
                }
            }

            res = localFileModel.isSynced;
        }
        return res;
    }

    /**
     * Gives an empty path the default media-folder/key location and keeps it in the model. Returns
     * that path only when the file is synced, otherwise "".
     */
    public static String getFilePath(LocalFileModel localFileModel)
    {
        String res = "";
        if (localFileModel.path == null || localFileModel.path.equals(""))
        {
            String mediaFolder = getMediaFolder();
            String hash = md5Encode(localFileModel);
            localFileModel.path = mediaFolder + File.separator + hash;
        }

        if (isFileSynced(localFileModel))
        {
            res = localFileModel.path;
        }

        return res;
    }

    /**
     * A model without fileHash gets one from its title and is saved at once, so asking for a new
     * file's key also adds it to the index. fileHash is set before saveFile on purpose: saveFile
     * calls this method again, and with fileHash set it takes the else branch instead of
     * recursing.
     */
    public static String md5Encode(LocalFileModel localFileModel)
    {
        String hash = "";
        if (localFileModel.fileHash == null || localFileModel.fileHash.equals(""))
        {
            hash = md5Encode(localFileModel.title);
            localFileModel.fileHash = hash;
            saveFile(localFileModel);
        } else
        {
            hash = localFileModel.fileHash;
        }
        return hash;
    }

    /**
     * Hashes the bytes of s in the platform default charset and appends ".cp", giving 32
     * lower-case hex digits plus the suffix. If MD5 is unavailable, the result is the text
     * "null.cp".
     */
    public static String md5Encode(String s)
    {
        String hash;
        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            hash = new BigInteger(1, digest.digest()).toString(16);
            // BigInteger drops leading zero digits; a digest whose first byte is 0x0a yields 31
            // digits and is padded back to 32.
            while (hash.length() < 32)
            {
                hash = "0" + hash;
            }
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            hash = null;
        }

        return hash + ".cp";
    }


    /**
     * The token parameters are appended with "&", so downloadUrl must already contain a query
     * string. The local name is the key, so the download lands at the same default path
     * getFilePath assigns. The entry is saved right away; isSynced turns true only once
     * isFileSynced later finds the full-size file.
     */
    public static void syncFile(Context context, LocalFileModel file, String token)
    {
        String downloadUrl = file.downloadUrl + "&alt=media&access_token=" + token;
        String downloadFolder = getMediaFolder();
        String localFileName = md5Encode(file);
        String title = file.title;
        DownloadService.downloadFile(downloadUrl, downloadFolder, localFileName, title, context);
        saveFile(file);
    }

    public static void syncFile(Context context, String fileBodyJSONObject, String token)
    {
        LocalFileModel localFileModel = new LocalFileModel().fromJSONObject(fileBodyJSONObject);
        syncFile(context, localFileModel, token);
    }

    /**
     * Falls back to an empty index, which is also written to disk, when files.json is missing,
     * unreadable, empty or not valid JSON.
     */
    public static void readFileMapping()
    {
        String path = getFileMappingPath();
        File filesJSONFile = new File(path);
        if (filesJSONFile.exists() && filesJSONFile.canRead())
        {
            String fileMappingText = readFile(path);
            Log.i("FileService", "fileMappingPath" + path);
            Log.d("FileService", "fileMappingText" + fileMappingText);
            if (!fileMappingText.equals(""))
            {
                try
                {
                    files = new JSONObject(fileMappingText);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    initEmptyFileMapping();
                }
            } else
            {
                initEmptyFileMapping();
            }
        } else
        {
            initEmptyFileMapping();
        }
    }

    /**
     * Records without a title are skipped. The stored modifiedDate is replaced with the current
     * epoch milliseconds, so the index records the save time rather than the file's date, and
     * isMedia is stored as true. The whole index is then written with two-space indentation and
     * read back, so files matches what was written.
     */
    public static void saveFile(LocalFileModel localFileModel)
    {
        String key = md5Encode(localFileModel);
        JSONObject value;
        try
        {
            if (localFileModel.title != null && !localFileModel.title.equals(""))
            {
                value = localFileModel.toJSONObject();
                value.put("modifiedDate", Long.toString(System.currentTimeMillis()));
                value.put("isMedia", true);
                files.put(key, value);
                Log.i("FileService", "Save file \n" + value.toString(2));
                writeFile(files.toString(2), getFileMappingPath());
                readFileMapping();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the title directly, so it finds only entries whose key came from that same title.
     * Unlike getFileByHash, it returns the entry whether or not it is synced.
     */
    public static LocalFileModel getFileByTitle(String title)
    {

        String key = md5Encode(title);
        if (files == null)
        {
            readFileMapping();
        }
        if (files != null)
        {
            if (files.has(key))
            {
                try
                {
                    JSONObject fileJSON = files.getJSONObject(key);
                    return new LocalFileModel().fromJSONObject(fileJSON);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the entry only if its local copy is synced, otherwise null. The getFilePath call may
     * change the stored isSynced flag and rewrite the index.
     */
    public static LocalFileModel getFileByHash(String key)
    {
        if (files == null)
        {
            readFileMapping();
        }

        if (files.has(key))
        {
            try
            {
                JSONObject fileJSON = files.getJSONObject(key);
                LocalFileModel localFileModel =
                        new LocalFileModel().fromJSONObject(fileJSON);
                localFileModel.path = FileService.getFilePath(localFileModel);
                if (localFileModel.isSynced)
                {
                    return localFileModel;
                } else
                {
                    return null;
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static List<LocalFileModel> getAllLocalFiles()
    {
        if (files == null)
        {
            readFileMapping();
        }

        List<LocalFileModel> localFiles = new ArrayList<>();
        if (files != null)
        {
            // getFileByHash can make saveFile replace files with a newly read object during this
            // loop; the iterator keeps walking the keys of the object it started with.
            Iterator<String> keys = files.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                Log.i("FileService", key);
                LocalFileModel localFileModel = getFileByHash(key);
                if (localFileModel != null)
                {
                    localFiles.add(localFileModel);
                }
            }

            // Sorts oldest first by modifiedDate text. saveFile stores millisecond counts, and for
            // digit strings of equal length, text order matches numeric order.
            Collections.sort(localFiles, new Comparator<LocalFileModel>()
            {
                @Override
                public int compare(LocalFileModel m1, LocalFileModel m2)
                {
                    return m1.modifiedDate.compareTo(m2.modifiedDate);
                }
            });
        }

        return localFiles;
    }

    /**
     * Overwrites files.json with an empty object, discarding any content there that could not be
     * parsed.
     */
    public static void initEmptyFileMapping()
    {
        try
        {
            files = new JSONObject("{}");
            Log.i("FileService", "initEmptyFileMapping ");
            Log.d("FileService", files.toString(2));
            writeFile(files.toString(2), getFileMappingPath());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "{}" when the file is unreadable or reading fails. readLine strips line breaks and
     * they are not added back, which leaves the JSON meaning unchanged. Decoding uses the platform
     * default charset, while writeFile writes UTF-8.
     */
    public static String readFile(String path)
    {
        String ret = "{}";
        File inputFile = new File(path);
        if (inputFile.canRead())
        {
            try
            {
                InputStream inputStream = new FileInputStream(new File(path));
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null )
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            } catch (FileNotFoundException e)
            {
                Log.e("FileService", "File not found: " + e.toString());
            } catch (IOException e)
            {
                Log.e("FileService", "Can not read file: " + e.toString());
            }
        }

        return ret;
    }

    public static void writeFile(String data, String path)
    {
        try
        {
            File myFile = new File(path);

            // FileOutputStream truncates any existing file, and close flushes the writer. A
            // failure is only logged, so the in-memory index can then differ from the one on disk.
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut, "UTF-8");
            myOutWriter.write(data);
            myOutWriter.close();

        } catch (IOException e)
        {
            Log.e("FileService", "File write failed: " + e.toString());
        }
    }
}
