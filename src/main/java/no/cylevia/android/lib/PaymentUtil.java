/*
 * Lets an app decide whether it counts as paid, and offers helpers for a free version. The helpers
 * can open the SMS composer, hide an ad view, open a URL, and show an upgrade prompt. isPaid
 * decides paid status from the signatures of sibling packages. upgrade searches the market for the
 * same ".key" package that isPaid looks for.
 */
package no.cylevia.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

public class PaymentUtil
{
    /**
     * For an app named com.x, checks com.x.key and com.xpaid; either one being installed with the
     * app's own signing certificate counts as paid.
     */
    public static boolean isPaid(Context context)
    {
        String mainAppPkg = context.getPackageName();
    	String keyPkg = mainAppPkg + ".key";
	    String paidPkg = mainAppPkg + "paid";
	    
	    // An uninstalled package does not yield SIGNATURE_MATCH, so it simply counts as unpaid.
	    int sigMatchKey = context.getPackageManager().checkSignatures(mainAppPkg, keyPkg);
	    int sigMatchPaid = context.getPackageManager().checkSignatures(mainAppPkg, paidPkg);
	    	    	    
	    return (sigMatchKey == PackageManager.SIGNATURE_MATCH) ||
	    	   (sigMatchPaid == PackageManager.SIGNATURE_MATCH);
    }
    
    
    public static void prepareSMS(Context context, String sms)
    {
    	Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", sms); 
		sendIntent.setType("vnd.android-dir/mms-sms");
		// NEW_TASK lets startActivity work from a non-Activity context such as a service or the
		// application.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(sendIntent);
    }
    
    
    public static void removeAd( Activity activity, int adId )
    {
    	View adview = activity.findViewById(adId);
    	// GONE also releases the layout space. If adId matches no view, findViewById returns null
    	// and this line throws.
    	adview.setVisibility(View.GONE);
    }
    
    
    public static void showOtherApps(Context context, String otherAppsUrl)
    {
    	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(otherAppsUrl));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
    }
    
    
    public static void showNagScreen(final Activity activity, String upgradeAdvert)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	// Not cancelable, so the user must press yes (upgrade) or no (cancel).
    	builder.setMessage(upgradeAdvert).setCancelable(false)
    			.setPositiveButton(activity.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						PaymentUtil.upgrade(activity);
					}
				})
				.setNegativeButton(activity.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    
    // called from showNagScreen()
    public static void upgrade(Context context)
    {
    	// Searches the market for the ".key" package name that isPaid checks.
    	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://search?q=" + context.getPackageName() + ".key"));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
    }
}
