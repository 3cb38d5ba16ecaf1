/*
 * Serves as the base for workflow fragments: it caches the input method manager when the view is
 * created and gives empty bodies for BaseFragment's menu and destroy hooks. The helpers it adds
 * cover the external storage path, the app's version name, a single progress dialog, clearing a
 * directory, saving bitmaps as PNG, and appending or reading lines of an app-private file. Both
 * bitmap savers recycle the bitmap in every case, so callers must not draw it afterwards.
 */
package com.calvivik.pad.workflow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class BaseFlowFragment extends BaseFragment {
	/**
	 * Set in onCreateView, so it is null before the fragment's view is first created.
	 */
	protected InputMethodManager inputMethodManager;
	/**
	 * Holds at most one dialog: showProgrssDialog dismisses the current one before replacing it.
	 */
	public ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
	@Override
	public void updateMenu() {
		
		
	}


	@Override
	public void firstNotLoadedDestroy() {
		
		
	}


	@Override
	public View leftMenuId() {
		return null;
	}

	
    /**
     * 获取SD卡的绝对路径
     *
     * @return
     */
    public String getSDPath(){

        // Returns the external storage root only when its state is exactly MEDIA_MOUNTED, and null
        // otherwise. A read-only mount therefore counts as no storage.
        boolean mFileExist = false;
        String mSDCardPath = null;
        //首先判断是否存在外部SD卡
        mFileExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mFileExist) {
            //获得SD卡的绝对路径
            mSDCardPath = Environment.getExternalStorageDirectory().toString();

        }
        if (mSDCardPath != null) {
            return mSDCardPath;
        } else {

            return null;
        }
    }
    

    /**
     * 获取应用版本名
     *
     * @return
     * @throws Exception
     */
    public String getVersionName() throws Exception {
        //获取packagemanager的实例
        PackageManager packageManager = getActivity().getPackageManager();
        // NameNotFoundException propagates through the declared Exception, so callers must catch
        // it.
        PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
        return packInfo.versionName;
    }
    
    
    public void showProgrssDialog(String title,String msg){
		try
		{
			dismissProgrssDialog();
			// The dialog is indeterminate and not cancelable, so only dismissProgrssDialog closes
			// it. Any exception while showing is printed and ignored.
			this.progressDialog = ProgressDialog.show(getActivity(),
					title, msg, true, false);
			this.progressDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
    }
    
    public void dismissProgrssDialog(){
		try
		{
			// Acts only when a dialog is showing. cancel runs any cancel listener before dismiss.
			if (this.progressDialog != null
					&& this.progressDialog.isShowing())
			{
				this.progressDialog.cancel();
				this.progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}    	
    }
    
    /**
     * 删除文件
     * @param path
     */
    public void delFiles(String path){
    	/**
    	 * 删除文件及缓存
    	 */
    	File fileZIP = new File(path);
		// Clears one level only: the entries directly inside are deleted, then the directory
		// itself. File.delete does not remove a non-empty directory, so any nested content keeps
		// it in place. A plain file or a missing path is left alone.
		if(fileZIP.exists() && fileZIP.isDirectory()){	
			if(fileZIP.listFiles().length>0){
				File[] delFile = fileZIP.listFiles();
				for(File delf : delFile ){
					delf.delete();
				}
			}
			fileZIP.delete();
		}
    }
    /**
     * Writes bm as <root><dir><fileName>.png. An empty dir falls back to the app image folder, and
     * an empty fileName to temp_image. dir is appended as given, so it needs a leading separator.
     * Example: null dir and name a give <root>/Android/data/com.calvivik.view/image/a.png. Returns
     * null, after a toast, when there is no storage, and null when the write fails.
     */
    public File saveBitmapToSdCard(Bitmap bm, String dir,String fileName) {
    	 
        File file = null;
        // 输出到文件
        String sdRoot = getSDPath();
        if (sdRoot == null) {
            ActivityUtil.DisplayToast(getActivity(), "No SDCard!");
        } else {
        	String dirPath = sdRoot;
            if (dir != null && !"".equals(dir)) {
            	dirPath += dir;
            } else {
            	dirPath += "/Android/data/com.calvivik.view/image/";
            }
            if (fileName == null || "".equals(fileName)) {
                fileName = "temp_image";
            }
            File imageFilePath = new File(dirPath);

            //判断文件夹是否存在，如果不存在就创建
            if (!imageFilePath.exists()) {

                imageFilePath.mkdirs();

            }
            file = new File(dirPath, fileName + ".png");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
			// The finally block recycles bm whether the write succeeded or not.
			try
			{
	            FileOutputStream fos = new FileOutputStream(file);
	            try {
	                // PNG is lossless, so Bitmap.compress ignores the quality value of 50.
	                bm.compress(Bitmap.CompressFormat.PNG, 50, fos);
	                fos.flush();
	            } finally {
	                fos.close();
	            }
			}
			catch (FileNotFoundException e)
			{
				file = null;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				file = null;
				e.printStackTrace();
			}
			finally{
				//回收对此bitmap的预览照片的资源
				destoryBimap(bm);
			}
        }
		return file;

    }
    
    /**
     * Uses the same paths, defaults, returns and recycling as saveBitmapToSdCard. Its quality of
     * 100 is likewise ignored for PNG.
     */
    protected File saveBitmapToSd(Bitmap bitmap,String dir,String fileName){
    	File file = null;
   		String sdRoot = getSDPath();
		if (sdRoot == null) {
            ActivityUtil.DisplayToast(getActivity(), "No SDCard!");
        } else {
        	String dirPath = sdRoot;
        	if (dir != null && !"".equals(dir)) {
            	dirPath += dir;
            } else {
            	dirPath += "/Android/data/com.calvivik.view/image/";
            }
        	if (fileName == null || "".equals(fileName)) {
                fileName = "temp_image";
            }
        	File imageFilePath = new File(dirPath);
            //判断文件夹是否存在，如果不存在就创建
            if (!imageFilePath.exists()) {
                imageFilePath.mkdirs();
            }
            file = new File(dirPath, fileName + ".png");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
			try
			{
	            FileOutputStream fos = new FileOutputStream(file);
	            try {
	                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                fos.flush();
	            } finally {
	                fos.close();
	            }
			}
			catch (FileNotFoundException e)
			{
				file = null;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				file = null;
				e.printStackTrace();
			}finally{
				destoryBimap(bitmap);
			}
        }
    	return file;
    }
    private void destoryBimap(Bitmap photo) {
	    // Skips null and already recycled bitmaps, so repeated calls do nothing.
	    if(null!=photo&&!photo.isRecycled()){
	    	photo.recycle();
	    }
	}
    /**
     * 把文件写入手机内存中
     * @param filename
     * @param content
     * @return
     */
	protected boolean saveFileToDateDir(String filename, String content) {
		// Appends content plus a newline to the app-private file, creating the file if needed.
		// Returns true only when the write and flush succeeded. The text is encoded with the
		// default charset.
		boolean isSuccess = false;
		FileOutputStream fos = null;
		try {
			fos = getActivity().openFileOutput(filename, Context.MODE_APPEND);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write(content + "\n");
			// This flush is required: the finally block closes only fos, which would drop any text
			// still buffered in the writer.
			bw.flush();
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;

	}
	
	/**
	 * 从手机内存中读文件
	 * @param filename
	 * @return
	 */
	protected List<String> readFileFromDateDir(String filename) {
		// Never returns null. A missing file or a read error gives an empty list; otherwise there
		// is one entry per line, with line terminators removed. An IOException in the middle of
		// reading discards the lines read so far.
		List<String> content = null;
		FileInputStream fos = null;
		try {
			fos = getActivity().openFileInput(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fos));
			String s = null;
			content = new ArrayList<String>();
			while ((s = br.readLine()) != null) {
				content.add(s);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			content = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (content == null) {
			content = new ArrayList<String>();
		}
		return content;
	}
}
