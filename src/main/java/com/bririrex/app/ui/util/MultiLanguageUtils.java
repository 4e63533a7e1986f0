/*
 * Switches and restores the app language by writing a Locale into the Resources configuration and
 * storing its language and country codes in VParams under sp_language_tagstring and
 * sp_country_tagstring. changeLanguage completes a language code with a country from
 * getSupportLanguages, applies the locale and saves it, and attachBaseContext later reapplies the
 * saved pair. isSameWithSetting compares a requested language with the saved pair. The other
 * methods read or apply the app or system locale, choosing APIs by SDK level.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.bririrex.app.sdk.sharedata.VParams;

import java.util.ArrayList;
import java.util.Locale;

public class MultiLanguageUtils {

    //切换应用语言
    public static void changeLanguage(Context context,String language) {
        // Stays empty when no supported tag starts with the given language, so an unknown language
        // builds a Locale without a country, and an empty language (follow the system) matches none.
        String  currentCountry="";
        // Every tag is checked, so the last match wins. "zh" matches "zh_CN" and yields "CN", and
        // because the test is a prefix match, "e" also matches "en_US".
        ArrayList<String> languages  = getSupportLanguages();
        for(String str:languages){
            if(!TextUtils.isEmpty(language) && str.startsWith(language)){
              currentCountry = str.substring(str.indexOf("_") + 1);
            }
        }
        if(TextUtils.isEmpty(language)&&TextUtils.isEmpty(currentCountry)) {
            VParams.putParam("sp_language_tagstring", "");
            VParams.putParam("sp_language_tagstring", "");
        }else{
            // An unsupported code such as "fr" is applied and saved with an empty country, which
            // attachBaseContext then skips because it needs both parts non-empty.
            Locale locale = new Locale(language, currentCountry);
            setAppLanguage(context, locale);
            saveLanguageSetting(context, locale);
        }
    }
    /**
    * 应用支持的语言
    */
    public static ArrayList<String> getSupportLanguages() {
        ArrayList<String> strings = new ArrayList<>();
        strings.add("en_US");
        strings.add("zh_CN");
        return strings;
    }
    /**
     *设置语言
     */
    private static void setAppLanguage(Context context, Locale locale) {
        // The Configuration from getConfiguration() is edited in place and then pushed back with
        // updateConfiguration and the current display metrics.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // From API 24 the locale list is set as well, since getAppLocale reads its first entry on
        // those versions; API 17 to 23 use setLocale, and older versions set the locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            context.createConfigurationContext(configuration);
            resources.updateConfiguration(configuration, metrics);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, metrics);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, metrics);
        }
    }
    /**
     *应用已保存的语言设置
     */
    public static Context attachBaseContext(Context context) {
        String language = (String) VParams.getParam("sp_language_tagstring", "");
        String country = (String) VParams.getParam("sp_country_tagstring", "");
        Locale locale = null;
        // Nothing is applied unless both saved codes are non-empty, and the context is returned
        // unchanged either way.
        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            locale = new Locale(language, country);
            setAppLanguage(context, locale);
        }
        return context;
    }
    /**
     *是否与已保存的语言设置相同
     */
    public static boolean isSameWithSetting(Context context, String language) {
        Locale locale = getAppLocale(context);
        // The country defaults to the current app locale's country and is replaced by that of the
        // last supported tag starting with language; an empty language matches every tag and ends
        // at "CN". For example "en" with a saved en/US returns true.
        String currentCountry = locale.getCountry();
        ArrayList<String> languages  = getSupportLanguages();
        for(String str:languages){
            if(str.startsWith(language)){
                currentCountry = str.substring(str.indexOf("_") + 1);
            }
        }
        String settingLanguage = (String) VParams.getParam("sp_language_tagstring", "");
        String settingCountry = (String) VParams.getParam("sp_country_tagstring", "");
        if (language.equals(settingLanguage) && currentCountry.equals(settingCountry)) {
            return true;
        }
        return false;
    }
    /**
     * 保存语言设置
     */
    public static void saveLanguageSetting(Context context, Locale locale) {
        VParams.putParam("sp_language_tagstring",locale.getLanguage());
        VParams.putParam("sp_country_tagstring",locale.getCountry());
    }

    /**
     * 获取当前App设置的locale
     */
    public static Locale getAppLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }
    /**
     * 获取系统当前首选语言
     */
    public static LocaleListCompat getSystemLanguage() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    }
    /**
     * 将应用语言设为系统当前首选语言
     */
    public static void setConfiguration(Context context) {
        // Overwrites the application context's locale with the system preferred one, which undoes
        // changeLanguage for those resources while leaving the saved VParams values in place.
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Configuration config = null;
        Resources res = null;
        Locale sysLocale = getSysPreferredLocale();
        config = appContext.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(sysLocale);
        } else {
            config.locale = sysLocale;
        }
        res = appContext.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
    /**
     * 获取系统的首选Locale
     */
    public static Locale getSysPreferredLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = Locale.getDefault();
        } else {
            LocaleList localeList = LocaleList.getDefault();
            locale = localeList.get(0);
        }
        return locale;
    }
}
