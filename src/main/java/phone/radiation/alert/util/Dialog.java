/*
 * Builds the post-call alert dialog for a CallStatus: a success dialog when no second of exposure
 * was recorded, otherwise a warning that gives the radiation level, both laid out by getDialog as
 * call duration plus hint with an OK button.
 */
package phone.radiation.alert.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import phone.radiation.alert.model.CallStatus;

public class Dialog {

    public static AlertDialog createSuitableDialog(CallStatus callStatus, Context context){
        // Only exactly zero exposed seconds gives the success dialog; any positive count gives the
        // warning.
        if (callStatus.getExposeTimeSeconds() == 0){
            return createSuccessDialog(callStatus, context);
        }else{
            return createWarningDialog(callStatus, context);
        }
    }

    private static AlertDialog createSuccessDialog(CallStatus callStatus, Context context){
        String title = "Congratulation!";

        String callTime = "Call Duration: " + callStatus.getCall().getDurationStr();
        // Checks the headset and speaker when the dialog is built, not during the call, to choose
        // between "continue using" and "use".
        String headsetHint = PhoneStateReader.canIgnoreExpose(context) ?
                "Please continue using" : "Please use";
        String hint = "ZERO radiation level. " + headsetHint + " headset or speakers to reduce the radiation.";
        return Dialog.getDialog(title, callTime, hint, context);
    }

    public static AlertDialog createWarningDialog(CallStatus callStatus, Context context){
        String title = "Warning!";

        String callTime = "Call Duration: " + callStatus.getCall().getDurationStr();
        String hint = "You expose to " + callStatus.getRadiationLevel()
                + "% high radiation during the call. Please use headset or speaker to reduce the radiation";
        return Dialog.getDialog(title, callTime, hint, context);
    }

    private static AlertDialog getDialog(String title, String callTime, String hint, Context context) {
        String message = callTime + "\n" + hint;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null);

        return builder.create();
    }
}
