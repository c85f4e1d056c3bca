/*
 * Wraps a native ID-card recognizer behind a single shared instance and feeds it camera frames or
 * image files. Loading first makes sure the engine data files sit under AndroidWT/IDCard on
 * external storage, copying plain files and concatenating split pieces from class-loader resources
 * when the stored version text differs from the packaged one. processCameraData routes captured
 * pictures through a temporary JPEG file and preview frames through an in-memory buffer limited to
 * a central region. Each route sets parameters, registers the front and back second-generation
 * card types, runs recognition, and copies named fields into the caller's map. The native API
 * object is shared state, so every recognition call resets its parameters and card types first.
 */
package com.valtavel.mocr.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.telephony.TelephonyManager;

import com.valtavel.mocr.FormType;
import com.valtavel.mocr.IdCardOcrEngine;
import com.valtavel.mocr.ui.CameraImageData;
import com.valtavel.mocr.ui.idcard.IdCardInfo;
import com.valtavel.mocr.ui.idcard.IdCardOcrInfo;
import com.valtavel.mocr.util.IDCardUtil;
import com.valtavel.mocr.util.IOUtils;
import com.kernal.lisence.DeviceFP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kernal.idcard.android.IDCardAPI;

class IdCardEngine extends AbstractEngine implements IdCardOcrEngine{
	/**
	 * Only instance; the constructor is private, so all callers share one native API object and
	 * one temporary file path.
	 */
	static final IdCardEngine Instance=new IdCardEngine();
	private Rect ocrRect;
	private IdCardEngine(){	
		tmpFile=getSDPath()+"/AndroidWT/idcard_tmp.jpg";
	}
		
	private IDCardAPI idCardAPI;
	private String tmpFile;
	private String idcardDataPath ;
	
	// 获取识别内容
	public int readFromFile(String imageFileName,FormType formType,Map ocrResult){	
		// Returns -99 when no engine is loaded; otherwise returns RecogIDCard's code, where a
		// positive value is a form code and zero or less means no card.
		if(!isLoaded())
			return -99;
		idCardAPI.GetVersionInfo();
		idCardAPI.SetParameter(0, 2);
		int nloadImageRet = 0;
		// 加载身份证图片
		nloadImageRet = idCardAPI.LoadImageToMemory(imageFileName, 0);		
		System.out.println("LoadImageToMemory:"+nloadImageRet);
		
		idCardAPI.SetProcessType(7, 1);
		int uValueModes[] = new int[4];
		// Java zero-fills the array, so all four mode entries are zero; both card types are
		// registered so either side of the card is accepted.
		uValueModes[0] = 0;
		// 设置并追加要识别的证件类型
		idCardAPI.SetIDCardID(FormType.IdCard2_Front.getCode(), uValueModes);
		idCardAPI.AddIDCardID(FormType.IdCard2_Back.getCode(), uValueModes);
		
		int nRecogCard = 0;
		nRecogCard = idCardAPI.RecogIDCard();
		System.out.println("Recog Card:"+formType+", result:"+nRecogCard);
		// Fields are copied only for a positive code, which FormType.valueOfCode turns back into
		// the form type that picks the field count.
		if(nRecogCard<=0) return nRecogCard;
		readRecogResult(FormType.valueOfCode(nRecogCard), ocrResult);
		return nRecogCard;
	}
	
	private void readRecogResult(FormType formType,Map ocrResult){
		int nFieldCount=0;
		// Form types not listed keep a count of zero, so no fields are read for them.
		switch(formType){
		case IdCard2_Front:nFieldCount=7;break;
		case IdCard2_Back:nFieldCount=5;break;
		case DrivingLicnese:nFieldCount=5;break;
		case DriverCard:nFieldCount=10;break;
		case Passport:nFieldCount=17;break;		
		}
		
		// Reads field indexes 1 up to count minus one; for IdCard2_Front the count 7 gives indexes
		// 1 to 6. Pairs with a null name or value are skipped, and a repeated name overwrites the
		// earlier value.
		for(int i=1;i<nFieldCount;++i){
			String fieldName=idCardAPI.GetFieldName (i);
			String value=idCardAPI.GetRecogResult (i);			
			System.out.println(fieldName+"="+value);			
			if(fieldName!=null&&value!=null)
				ocrResult.put(fieldName, value);
		}
	}
	
	@Override
	protected int onLoadEngine() throws Exception{		
		// Returns -2 when the data files cannot be prepared; otherwise returns InitIDCard's
		// result, which uses the idcardDataPath set by checkCopyAssets.
		if(!checkCopyAssets())
			return -2;
		idCardAPI = new IDCardAPI();
		TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
		DeviceFP deviceFP=new DeviceFP();
		deviceFP.deviceid="DeviceIdIsNull";
		int initRet = idCardAPI.InitIDCard("1002", 0, idcardDataPath, tm, deviceFP);
		System.out.println("InitIdCard:"+initRet);
		return initRet;
	}
	
	private boolean checkCopyAssets() throws Exception{
		// Returns false when there is no external storage path or the packaged version text is
		// empty; it also sets idcardDataPath, which onLoadEngine passes to the native init.
		String sdPath = getSDPath();
		if(null==sdPath || sdPath.equals(""))
			return false;
		
		String versionOfAsset=getVersion();
		if(versionOfAsset.equals(""))
			return false;
		
		String rootpath=sdPath+"/AndroidWT"; 
		idcardDataPath =rootpath+"/IDCard";
		String versionFile=idcardDataPath+"/version.txt";
		String versionOfFile = IOUtils.readTextFromFile(versionFile);
		// When the stored version text equals the packaged one, the files are taken as already in
		// place and nothing is copied.
		if(versionOfAsset.equals(versionOfFile)) return true;
		
		File rootDir=new File(rootpath);
		if(!rootDir.exists()) 
			rootDir.mkdirs();
		
		// copyDataBase must run first. It creates the IDCard directory, and mergeFile opens its
		// output there without creating it. It also copies version.txt, so the next load matches
		// and skips copying, unless a copy failed.
		copyDataBase();
		try {
			copyBigFile();
		} catch (Exception e) {
			// A failed merge leaves no version file either.
			new File(versionFile).delete();
			throw e;
		}
		System.out.println("copy engine files. version:"+versionOfAsset+" <> "+versionOfFile);
		return true;
	}

	@Override
	public void unloadEngine(){
		// The native engine is freed before the base class unloads; the null check covers an
		// engine that never got past checkCopyAssets.
		if(null!=idCardAPI)
			idCardAPI.FreeIDCard();
		super.unloadEngine();
	}
	
	@Override
	public boolean setResultImgPath(String imagePath) {
		// Replaces the path that readByJpgFile writes and then reports as the result and card
		// image.
		tmpFile=imagePath;
		return true;
	}

	// 拷贝大文件到SD卡
	private void copyBigFile() throws IOException{
		String[] idcardAndroidPieces = new String[6];
		idcardAndroidPieces[0] = "IDCARDANDROID1.xml";
		idcardAndroidPieces[1] = "IDCARDANDROID2.xml";
		idcardAndroidPieces[2] = "IDCARDANDROID3.xml";
		idcardAndroidPieces[3] = "IDCARDANDROID4.xml";
		idcardAndroidPieces[4] = "IDCARDANDROID5.xml";
		idcardAndroidPieces[5] = "IDCARDANDROID6.xml";
		
		String[] idcardAndroidAbroadPieces = new String[3];
		idcardAndroidAbroadPieces[0] = "IDCARDANDROIDABROAD1.xml";
		idcardAndroidAbroadPieces[1] = "IDCARDANDROIDABROAD2.xml";
		idcardAndroidAbroadPieces[2] = "IDCARDANDROIDABROAD3.xml";

		String[] idclsPieces = new String[4];
		idclsPieces[0] = "idcls1.lib";
		idclsPieces[1] = "idcls2.lib";
		idclsPieces[2] = "idcls3.lib";
		idclsPieces[3] = "idcls4.lib";
		
		String[] pntWTPENPDAPieces = new String[3];
		pntWTPENPDAPieces[0] = "pntWTPENPDA1.lib";
		pntWTPENPDAPieces[1] = "pntWTPENPDA2.lib";
		pntWTPENPDAPieces[2] = "pntWTPENPDA3.lib";
		
		String[] thocrVlAllPieces = new String[2];
		thocrVlAllPieces[0] = "thocr_vl_all1.lib";
		thocrVlAllPieces[1] = "thocr_vl_all2.lib";

		// Each merged file is the concatenation of its pieces in array order, so the numbering of
		// the pieces decides the byte order of the result.
		mergeFile(idcardAndroidPieces, "IDCARDANDROID.xml");
		mergeFile(idcardAndroidAbroadPieces, "IDCARDANDROIDABROAD.xml");
		mergeFile(pntWTPENPDAPieces, "pntWTPENPDA.lib");
		mergeFile(thocrVlAllPieces, "thocr_vl_all.lib");
	}
	
	//获取assets中的文件流 
    private InputStream getAssetFileStream(String fileName){ 
        // Resources are looked up under engine/ through the inherited class loader; for example
        // idcls1.lib resolves to engine/idcls1.lib.
        String resName = String.format("engine/%s", fileName);
        return classLoader.getResourceAsStream(resName);        
    }
    
    private void mergeFile(String[] file,String filename) throws IOException {
    	String filepath = getSDPath()+ "/AndroidWT/IDCard/" + filename;
 		File newfile = new File(filepath);
 		// Any old file is removed, and the stream below then rewrites the merged file from the
 		// first piece.
 		if (newfile.exists() && newfile.isFile()) {
 			newfile.delete();
 		}

 		FileOutputStream out = new FileOutputStream(filepath);

 		byte[] buffer = new byte[1024];
 		// Pieces are appended one after another through the same 1024-byte buffer into a single
 		// output stream.
 		for (int i = 0; i < file.length; i++) {
 			
 			InputStream in = getAssetFileStream(file[i]);
 			int length = -1;
 			while ((length = in.read(buffer)) != -1) {
 				out.write(buffer, 0, length);
 			}
 			out.flush();
 			in.close();
 		}
 		out.close();
 	}

	//拷贝文件到sd卡
	private void copyDataBase() throws IOException{
		// The trailing slash lets each file name be appended directly to form the destination
		// path.
		String dst = getSDPath()+ "/AndroidWT/IDCard/";
		boolean copied = true;
		String[] filename = new String[16];
		filename[0] = "AdminDivCode.txt";
		filename[1] = "AdminDiv.txt";
		filename[2] = "Special.txt";
		filename[3] = "OEMtest.txt";
		filename[4] = "ProvName.txt";
		filename[5] = "IDCLASSIFIERANDROID.xml";
		filename[6] = "THOCR_pspt.lib";
		filename[7] = "THOCR_LP.lib";
		filename[8] = "thocr_Driver_License.lib";
		filename[9] = "IssueAndBirth.txt";
		filename[10] = "THOCR_Num_Char.lib";
		filename[11] = "BrandModel.txt";
		filename[12] = "version.txt";
		filename[13] = "SidIssueAuthority.txt";
		filename[14] = "thocr_vl_digit_capitals.lib";
		filename[15] = "thocr_vl_province.lib";
		
		// Every file is deleted and copied again, even ones that have not changed; the directory
		// check inside the loop creates IDCard before the first write.
		for (int i = 0; i < filename.length; i++) {
			String outFileName = dst + filename[i];
			File file = new File(dst);
			if (!file.exists()) {
				file.mkdirs();
			}

			file = new File(outFileName);
			if (file.exists()) {
				file.delete();
			}

			try {
				InputStream in = getAssetFileStream(filename[i]);
				FileOutputStream myOutput = new FileOutputStream(outFileName);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = in.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				in.close();
			} catch (Exception ex) {
				System.out.println(filename[i] + "is not found");
				copied = false;
			}
		}
		// A file that failed to copy leaves no version file, so the next load copies again.
		if (!copied)
			new File(dst + "version.txt").delete();
	}
	
	private void readByJpgFile(CameraImageData imageData,IdCardOcrInfo ocrInfo){
		String sdPath = getSDPath();
		// Without an external storage path there is nowhere to write the temporary JPEG, so the
		// result stays unset.
		if(null==sdPath || sdPath.equals(""))
			return;
		byte[] jpgImageData=null;
		// NV21 frames are compressed to JPEG at quality 100. Other formats are written
		// unchanged.
		if(imageData.format==ImageFormat.NV21){
			YuvImage image = new YuvImage(imageData.data, imageData.format, imageData.width, imageData.height, null);  
		      ByteArrayOutputStream ms = new ByteArrayOutputStream();  
			image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, ms);
			jpgImageData=ms.toByteArray();
		}else
			jpgImageData=imageData.data;
		try {
			// The file on disk is what readFromFile loads, so the JPEG must be written before
			// recognition starts; the decoded bitmap only logs the width.
			IOUtils.writeToFile(jpgImageData, tmpFile);
			Bitmap bitmap = BitmapFactory.decodeFile(tmpFile);
			if(bitmap!=null)
				System.out.println(bitmap.getWidth());
			// readFromFile fills the caller's field map before the type check below, so fields can
			// be present even when success is not set.
			int nRecogCard=readFromFile(tmpFile, imageData.formType, ocrInfo.getIdCardInfo().getCardInfo());
			if(nRecogCard<=0) return;			
			
			FormType recogFormType=FormType.valueOfCode(nRecogCard);
			// A request for IdCard2 accepts either recognized side; any other requested type must
			// match the recognized one exactly.
			if(imageData.formType!=FormType.IdCard2&&recogFormType!=imageData.formType)
				return;
			ocrInfo.getIdCardInfo().setFormType(recogFormType);
			ocrInfo.setSuccess(true);
			ocrInfo.setResultImage(tmpFile);
			ocrInfo.getIdCardInfo().setCardImage(tmpFile);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int readFromImageData(CameraImageData imageData,IdCardOcrInfo ocrInfo) {
		if(!isLoaded())
			return -99;
		
		// Unlike readByNV21, no region of interest is set here, and the buffer is loaded before
		// the card types are registered.
		idCardAPI.SetParameter(0, 2);
		
		int loadBufRet=idCardAPI.LoadBufferImageEx(imageData.data, imageData.width, imageData.height,24, 0);
		System.out.println("LoadImageToMemory:"+loadBufRet);
		
		idCardAPI.SetProcessType(7, 1);
		int uValueModes[] = new int[4];
		uValueModes[0] = 0;
		
		// 设置并追加要识别的证件类型
		idCardAPI.SetIDCardID(FormType.IdCard2_Front.getCode(), uValueModes);
		idCardAPI.AddIDCardID(FormType.IdCard2_Back.getCode(), uValueModes);
		int nRecogCard = 0;
		nRecogCard = idCardAPI.RecogIDCard();
		if(nRecogCard<=0) return nRecogCard;
		// For the front side, field 6 must pass the 18-character ID check; if it fails, the method
		// returns 2 without setting success or reading the fields.
		if(nRecogCard==FormType.IdCard2_Front.getCode()){
			String idNo=idCardAPI.GetRecogResult(6);
			if(!IDCardUtil.isValidIdCard18(idNo)){
				return 2;
			}
		}			
		
		ocrInfo.setSuccess(true);
		
		IdCardInfo idCardInfo = ocrInfo.getIdCardInfo();
		idCardInfo.setFormType(FormType.valueOfCode(nRecogCard));
		readRecogResult(idCardInfo.getFormType(), idCardInfo.getCardInfo());
		
		System.out.println("Recog Card:"+idCardInfo.getFormType()+", result:"+nRecogCard);
		
		return nRecogCard;
	}
	
	private void readByNV21(CameraImageData imageData,IdCardOcrInfo ocrInfo){
		// Preview frames are called only from processCameraData, which has already checked
		// isLoaded.
		idCardAPI.SetParameter(1, 2);   
		// 只识别预览图中间的区域
		int left=(int)(imageData.width*0.15),
				top=(int)(imageData.height-0.45*imageData.width)/2,
				right=(int)(imageData.width*0.9),
				bottom=(int)(imageData.height+0.45*imageData.width)/2;		
		idCardAPI.SetROI(left, top, right, bottom);
		
		int nloadImageRet=idCardAPI.LoadBufferImageEx(imageData.data,imageData.width, imageData.height,
				24, 0);
		
		int iRotAngle=0, checkPicRet=0;		
		
		// Each check runs only when the one before it passed, and the zero starting values make a
		// failed load stop the frame at the next test.
		if(nloadImageRet==0){
			iRotAngle=idCardAPI.ConfirmSideLineEx(0);

			if(iRotAngle >= 0){
				checkPicRet=idCardAPI.CheckPicIsClearEx();
			}
		}
		
		// A frame that does not load, has no side lines found, or is not clear is dropped without
		// recognition.
		if(nloadImageRet!=0||checkPicRet!=0||iRotAngle<0) return;
		int uValueModes[] = new int[4];
		uValueModes[0] = 0;
		// 设置并追加要识别的证件类型
		idCardAPI.SetIDCardID(FormType.IdCard2_Front.getCode(), uValueModes);
		idCardAPI.AddIDCardID(FormType.IdCard2_Back.getCode(), uValueModes);		
		int nRecogCard = idCardAPI.RecogIDCard();
		if(nRecogCard<=0) return;
		FormType recogFormType=FormType.valueOfCode(nRecogCard);
		if(imageData.formType!=FormType.IdCard2&&recogFormType!=imageData.formType)
			return;			
		IdCardInfo idCardInfo = ocrInfo.getIdCardInfo();
		idCardInfo.setFormType(FormType.valueOfCode(nRecogCard));
		readRecogResult(idCardInfo.getFormType(), idCardInfo.getCardInfo());
		// A front side counts as a success unless the name field is present but empty; a missing
		// name field still counts.
		boolean take=true;		
		if(idCardInfo.getFormType()==FormType.IdCard2_Front){
			String name= idCardInfo.getCardInfo().get("姓名");
			if(null!=name && name.equals("")) take=false;
		}
		ocrInfo.setSuccess(take);
	}
	
	/**
	 * processing is set while one frame is being handled, so frames that arrive during that time
	 * are skipped.
	 */
	private boolean readFromNV=false,processing=false;
	
	@Override
	public IdCardOcrInfo processCameraData(CameraImageData imageData) {
		IdCardOcrInfo ocrInfo=new IdCardOcrInfo(imageData);
		// A busy or unloaded engine returns a fresh result object with no recognition attempted.
		if(processing||!isLoaded())
			return ocrInfo;
		try{
			processing=true;
			System.out.println("begin recog capture idcard ...");
			
			// Captured pictures go through the JPEG file path, and live preview frames go through
			// the region-limited buffer path.
			if(imageData.takePic){
				readByJpgFile(imageData, ocrInfo);
			}else{
				readByNV21(imageData, ocrInfo);
			}
		}finally{
			// The flag is cleared in finally so that an exception in recognition does not block
			// every later frame.
			processing=false;
			System.out.println("end recog capture idcard!");
		}	
		return ocrInfo;
	}

	@Override
	public void setOcrRect(Rect rect, int preWidth, int preHeight) {
		this.ocrRect=rect;
	}
}
