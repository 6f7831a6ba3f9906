/*
 * Holds a site's branding: account and site ids, brand name, logo and cover references, and three
 * colour strings, plus runtime-only values such as a loaded logo drawable and cached colour ints.
 * Each colour string is turned into an Android colour int in one of two ways: its setter converts
 * it at once, or its int getter converts it lazily while the cached int is still 0.
 */
package com.fenvozo.wiserair_android.models;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Theme provides access to a custom site theme.
 * The root values for the theme colors are brought in
 * as a string values.
 * The are then parsed to generate the primeColor, secondColor, and tertColor
 * values
 */
public class Theme {
	private String AccountId;
    private String BgCoverOverrideRef;
    private String BrandLogoRef;
    private String BrandName;
    private String PrimaryColor;
    private String SecondaryColor;
    private String TertiaryColor;
    private String SiteId;
    /**
     * These transient fields are left out by serializers that honour the modifier, so they stay at
     * null or 0 until set or derived at runtime.
     */
    private transient Drawable brandLogo;
    private transient int PrimaryTransColor;
    private transient int SecondaryTransColor;
    private transient int primeColor;
    private transient int tertColor;
    private transient int secondColor;

    public Drawable getBrandLogo(){
		return brandLogo;
	}
	public void setBrandLogo(Drawable brandLogo){
		this.brandLogo= brandLogo;
	}
	public int getPrimaryTransColor() {
		return PrimaryTransColor;
	}
	public void setPrimaryTransColor(int primaryTransColor) {
		PrimaryTransColor = primaryTransColor;
	}
	public int getSecondaryTransColor() {
		return SecondaryTransColor;
	}
	public void setSecondaryTransColor(int secondaryTransColor) {
		SecondaryTransColor = secondaryTransColor;
	}
	public String getAccountId() {
		return AccountId;
	}
	public void setAccountId(String accountId) {
		AccountId = accountId;
	}
	public String getSiteId() {
		return SiteId;
	}
	public void setSiteId(String siteId) {
		SiteId = siteId;
	}
	public String getPrimaryColor() {
		return PrimaryColor;
	}
	public void setPrimaryColor(String primaryColor) {

		PrimaryColor = primaryColor;
    	// The last characters are moved in front of the first six, e.g. "11223344" becomes
    	// "#44112233", which Color.parseColor reads as alpha 44 over RGB 112233; a null argument
    	// throws NullPointerException and one under six characters throws
    	// StringIndexOutOfBoundsException.
    	setPrimeColor(Color.parseColor("#"+primaryColor.substring(6)+primaryColor.substring(0, 6)));
	}

    public int getPrimeColor(){

        // This converts a PrimaryColor filled in without the setter; a colour that really parses
        // to 0 is reparsed on every call.
        if((primeColor==0)&&(getPrimaryColor()!=null))
            setPrimeColor(Color.parseColor("#"+getPrimaryColor().substring(6)+getPrimaryColor().substring(0, 6)));
        return primeColor;

    }

    public void setPrimeColor(int primeColor) {
        this.primeColor = primeColor;
    }
	
	public int getSecondColor(){
        // This uses the same conversion as setPrimaryColor when secondColor is still 0.
        if((secondColor==0)&&(getSecondaryColor()!=null))

            setSecondColor(Color.parseColor("#"+getSecondaryColor().substring(6)+getSecondaryColor().substring(0, 6)));

        return secondColor;
	}

    public void setSecondColor(int seondColor) {
        this.secondColor = seondColor;
    }

    public int getTertColor(){

        // This uses the same lazy conversion for the tertiary string.
        if((tertColor==0)&&(getTertiaryColor()!=null))
            setTertColor(Color.parseColor("#"+getTertiaryColor().substring(6)+getTertiaryColor().substring(0, 6)));
        return tertColor;
    }
    public void setTertColor(int tertColor){

        this.tertColor=tertColor;
    }

	public String getSecondaryColor() {
		return SecondaryColor;
	}
	public void setSecondaryColor(String secondaryColor) {
		SecondaryColor = secondaryColor;

        // The setter converts eagerly, so the input must be non-null and at least six characters
        // long.
        setSecondColor(Color.parseColor("#"+secondaryColor.substring(6)+secondaryColor.substring(0, 6)));
    }
	public String getTertiaryColor() {
		return TertiaryColor;
	}
	public void setTertiaryColor(String tertiaryColor) {
		TertiaryColor = tertiaryColor;

        setTertColor(Color.parseColor("#"+tertiaryColor.substring(6)+tertiaryColor.substring(0, 6)));
    }
	public String getBrandName() {
		return BrandName;
	}
	public void setBrandName(String brandName) {
		BrandName = brandName;
	}
	public String getBrandLogoRef() {
		return BrandLogoRef;
	}
	public void setBrandLogoRef(String brandLogoRef) {
		BrandLogoRef = brandLogoRef;
	}
	public String getBgCoverOverrideRef() {
		return BgCoverOverrideRef;
	}
	public void setBgCoverOverrideRef(String bgCoverOverrideRef) {
		BgCoverOverrideRef = bgCoverOverrideRef;
	}


}
