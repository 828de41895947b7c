/*
 * Holds one recognition run's outcome as public fields plus a success flag that starts false and
 * can only be set to true.
 */
package ru.fenmetia;

import android.util.Log;

class RecognitionAndCalculatingResult{
	private final static String TAG = "RecognitionAndCalculatingResult";
	private boolean isSucess=false;
	public String WolframInput;
	public String WolframOutput;
	public String MathMLRecognitionResult;
	public String ResponseText;
	public boolean isConnection;
	public boolean isInternetConnection;

	
	public RecognitionAndCalculatingResult()
	{
		
	}
	
	public void SetIsSucess(){
		isSucess=true;
	}
	
	public boolean IsSucess(){
		return isSucess;
	}
	
	/**
	 * Logs the three string fields only, at debug level.
	 */
	public void DumpToLog(){
		Log.d(TAG, "WolframInput = " + WolframInput);
		Log.d(TAG, "WolframOutput = " + WolframOutput);
		Log.d(TAG, "MathMLRecognitionResult = " + MathMLRecognitionResult);
	}
}
