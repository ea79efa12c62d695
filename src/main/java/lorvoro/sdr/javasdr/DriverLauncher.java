package lorvoro.sdr.javasdr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.tools.ActivityOpener;
import lorvoro.tools.CascadingActivitiesOpener;

public class DriverLauncher{
	private static final int NUMB_BUFFERS=5;
	private static final int LINKED_BUFFERS=10;
	private static List<String> getPackagesThatCanOpen(PackageManager pm, Intent intentData){
		List<String> compatiblePackages=new ArrayList<String>();
		for(ResolveInfo i:pm.queryIntentActivities(intentData, 0)){
			compatiblePackages.add(i.activityInfo.packageName);
		}
		return compatiblePackages;
	}
	public static boolean tryOpeningAsync(final ActivityOpener activityOpener, final SDRRadioActivity activity, final long samplerate, final int freeport){
		final Intent intentData=new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
				"iqsrc://-a 127.0.0.1 -p "+freeport+" -s "+samplerate+" -b "+NUMB_BUFFERS+" -n "+LINKED_BUFFERS));
		final List<String> compatiblePackages=getPackagesThatCanOpen(activity.getPackageManager(), intentData);
       	// The early false return comes before anything is opened, so the caller can react when no
       	// installed app handles the intent.
       	if(compatiblePackages.isEmpty()){
   			return false;
		}
   		CascadingActivitiesOpener.openCascading(activityOpener, activity, intentData, new CascadingActivitiesOpener.Callback(){
   			public boolean handle(int resultCode, Intent requestData){
   				boolean tryOthers=true;//this means that we should not show message to user or quit or anything - since we actually show it here
   				// A null result intent gives null supported commands instead of failing, and any
   				// exception from startup goes to activity.onException rather than out of the
   				// callback.
   				if(resultCode==Activity.RESULT_OK){
					try{
						int[] supportedCommands=requestData==null?null:requestData.getIntArrayExtra("supportedTcpCommands");
						activity.sdrStartFromIP("127.0.0.1", freeport, supportedCommands, samplerate);
					}catch(Exception e){
						activity.onException(e);
					}
				}else{
					// A failure with no result data sends a generic warning and leaves tryOthers
					// true.
					if(requestData==null){
						activity.sdrSendMessageToServer(SDRMessage.EXCEPTION, new SDRExceptionWarning("Driver failed to start."));
					}else{
						// The message comes from the first source that gives one: the translated
						// exit code, then the detailed_exception_message extra, then the
						// RtlTcpExceptionId extra. A missing code defaults to UNRECOGNIZED_ERROR,
						// which the translator maps to null.
						int detailed_exception_code=requestData.getIntExtra("detailed_exception_code", ErrorTranslator.UNRECOGNIZED_ERROR);
						// EXIT_NO_DEVICES (3) makes the callback return false and suppresses the
						// warning below; the message is still computed but never sent.
						tryOthers=detailed_exception_code!=ErrorTranslator.EXIT_NO_DEVICES;//ugly fix so we don't show stupid message
						String message=ErrorTranslator.translateToString(detailed_exception_code, activity.getResources());
						if(message==null){
							message=requestData.getStringExtra("detailed_exception_message");
						}
						if(message==null){
							//try androdongle info
							switch(requestData.getIntExtra("lorvoro.rtl_tcp_andro.RtlTcpExceptionId", -1)){
								case 0:
									message=activity.getString(R.string.exception_PERMISSION_DENIED);
									break;
								case 1:
									message=activity.getString(R.string.exception_NO_OTG_SUPPORT);
									break;
								case 2:
									message=activity.getString(R.string.exception_NO_DEVICES);
									// Id 2 behaves like EXIT_NO_DEVICES: tryOthers becomes false
									// and the warning is not sent.
									tryOthers=false;
									break;
								case 4:
									message=activity.getString(R.string.exception_DRIVER_NEEDS_RESTARTING);
									break;
								default:
									message=activity.getString(R.string.exception_UNKNOWN);
							}
						}
						// The warning goes out only while tryOthers is still true, so both
						// no-devices cases stay silent here.
						if(tryOthers){
							activity.sdrSendMessageToServer(SDRMessage.EXCEPTION, new SDRExceptionWarning(message));
						}
					}
				}
   				return tryOthers;
   			}
   		},new Runnable(){
   			public void run(){
   				activity.sdrSendMessageToServer(SDRMessage.EXCEPTION, new SDRExceptionWarning(
   						activity.getString(R.string.exception_NO_DEVICES)));
   			}
   		}, compatiblePackages);
		return true;
	}
}
