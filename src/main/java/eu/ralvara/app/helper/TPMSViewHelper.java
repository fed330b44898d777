/*
 * Fills the tire views of the TPMS screen from a Tire: pressure text with its alert view, a tire
 * icon tinted by status, and one issue icon picked by priority. The pressure text and issue icon
 * are hidden or replaced when the invisible flag is set; the tire icon ignores that flag and uses
 * the no-data color for sensor errors or emulation. Each method only writes into the views it is
 * given, so they can be called in any order.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Tire;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class TPMSViewHelper {
	
    public static void setTPMSPressureText( Context ctx, TextView text, TextView alertView, Tire tire, boolean emulation, boolean invisible ) {

    	boolean bDataVal = true;

    	// Pressure counts as missing on sensor error, null, or Double.MAX_VALUE.
    	if(invisible || tire.hasSensorError() || tire.getPressure() == null || tire.getPressure().doubleValue() == Double.MAX_VALUE)
    		bDataVal = false;

    	// One decimal, rounded half up: 8.25 shows as "8.3".
    	DecimalFormat df = new DecimalFormat("0.0");
        df.setRoundingMode(RoundingMode.HALF_UP);
        String sShow = bDataVal ? df.format(tire.getPressure()) : "-:-";
        text.setText( sShow );

        // INVISIBLE rather than GONE keeps the layout from shifting.
        alertView.setVisibility(bDataVal ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setTPMSImageView ( Context ctx, View imageView, Tire tire, boolean emulation, boolean invisible  ) {

    	Resources resources = ctx.getResources();
        Drawable shape = resources.getDrawable(R.drawable.ic_tpms_tire );
        // mutate gives this icon its own state, so the tint does not carry over to other views
        // using the same drawable; -1 falls to the no-data color.
        shape.mutate().setColorFilter( getStatusColor(ctx, (tire.hasSensorError() || emulation) ? -1 : tire.getStatus()), PorterDuff.Mode.SRC_IN);
        imageView.setBackgroundDrawable(shape);
    }

    public static void setTPMSIssueView ( Context ctx, ImageView imageView, Tire tire, boolean emulation, boolean invisible ) {

        // generic state
    	Drawable draw = null;

        // The checks run in order and the first match wins, e.g. a tire with leakage and a battery
        // alert shows the red alarm icon.
        if(!invisible) { // currently we don't take in invisible view
            if (tire.hasSensorError()) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_bbv_sensor_err);
            } else if (tire.hasLeakageDetected()) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_alarm_msg_red);
            } else if (tire.getStatePressure() == 4) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_alarm_msg_red);
            } else if (tire.getStatePressure() == 1 || tire.getStatePressure() == 3) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_bbv_service);
            } else if (tire.getStateTemperature() == 0) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_temperature_orange);
            } else if (tire.getStateTemperature() > 1) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_temperature_grey);
            } else if (tire.hasBatteryAlert()) {
                draw = ctx.getResources().getDrawable(R.drawable.ic_tire_warn_batt);
            }
        }

        // for issue view we show only the alters - currently no exact data divided by positions
        if (draw != null ) {
            imageView.setImageDrawable(draw);
            imageView.setVisibility(View.VISIBLE);
        }
        else
            imageView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Only 0, 1 and 2 have their own color; any other value, including the -1 used for sensor
     * errors and emulation, gives the no-data color.
     */
    public static int getStatusColor(Context context, int iStatus) {

    	// color has to be adapted to tire representation show on truck
    	switch(iStatus) {
	    	case 0: // normal
	    		return context.getResources().getColor( R.color.tire_normal );
	    	case 1: // warning
	    		return context.getResources().getColor( R.color.tire_warning );
	    	case 2: // critical
	    		return context.getResources().getColor( R.color.tire_critical );
	    	default:
	    		return context.getResources().getColor( R.color.tire_nodata );
    	}
    }
}
