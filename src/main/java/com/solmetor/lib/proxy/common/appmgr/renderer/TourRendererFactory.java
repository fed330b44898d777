/*
 * Picks a concrete TourRenderer from an mdt type string, then gives it the Android Context before
 * returning it.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;

import com.solmetor.lib.proxy.common.appmgr.TourRenderer;

public class TourRendererFactory
{
	public static TourRenderer createTourRenderer(String mdtType, Context context)
	{
		TourRenderer tourRenderer;

		// Matching is exact and case-sensitive. Any unlisted value, including an empty string,
		// falls to the default renderer. A null mdtType throws NullPointerException, as Java
		// string switches do.
		switch (mdtType)
		{
			case "bode":
				tourRenderer = new BodeTourRenderer();
				break;
			case "demo":
				tourRenderer = new DemoTourRenderer();
				break;
			case "fiwa":
				tourRenderer = new FiwaTourRenderer();
				break;
			case "leclerc":
				tourRenderer = new LeclercTourRenderer();
				break;
			case "geldhauser":
				tourRenderer = new GeldhauserTourRenderer();
				break;
			case "friedsped":
				tourRenderer = new FriedspedTourRenderer();
				break;
			case "scalabrin":
				tourRenderer = new ScalabrinTourRenderer();
				break;
			case "ot2i_demo":
				tourRenderer = new OT2iDemoTourRenderer();
				break;
			case "frigo":
				tourRenderer = new FrigoTourRenderer();
				break;
			case "pistor":
				tourRenderer = new PistorTourRenderer();
				break;
            case "hartmann":
                tourRenderer = new HartmannTourRenderer();
                break;
            case "ccg":
                tourRenderer = new CcgTourRenderer();
                break;
            case "haecker":
                tourRenderer = new HaeckerTourRenderer();
                break;
            case "nobilia":
                tourRenderer = new NobiliaTourRenderer();
                break;
			case "nagel":
				tourRenderer = new NagelTourRenderer();
				break;
			default:
				tourRenderer = new CargoFleetTourRenderer();
		}

		// The context is set on every branch's renderer, including the default, so the caller
		// always gets a renderer that already has its Context.
		tourRenderer.setContext(context);

		return tourRenderer;
	}
}
