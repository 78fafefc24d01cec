package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Object representation of a GED file
 */
public class FileGed extends Validatable implements Parcelable, SoapObjectFactory<FileGed>, Comparable<FileGed> {

    /**
     * Image extensions.<br />
     * <b>All are LOWER CASE.</b>
     */
    public static final List<String> authorizedImageExtension = Arrays.asList("png", "jpg", "jpeg", "bmp", "gif");

    /**
     * Lower case, like the image list: getIcon lowercases the extension before looking it up, so
     * an upper-case entry here would never match.
     */
    public static final List<String> authorizedDocumentExtension = Arrays.asList("doc", "docx", "pdf", "xls", "xlsx", "txt", "rtf", "odt", "ods");

    /**
     * The word, excel and pdf lists are only consulted after authorizedDocumentExtension has
     * matched. A new extension must be in both lists to get its specific icon.
     */
    public static final List<String> wordExtensions = Arrays.asList("doc", "docx", "rtf", "odt");

    public static final List<String> excelExtensions = Arrays.asList("xls", "xlsx", "ods");

    public static final List<String> pdfExtensions = Collections.singletonList("pdf");

    private int id;

    private String patientId;

    private int themeId;

    /**
     * Name of the file, <b>with extension</b>
     */
    private String fileName;

    private String path;

    /**
     * Date of the file
     */
    private String date;

    /**
     * Flag to identify if the file was send to the server
     */
    private boolean send;

    /**
     * getter accessor of {@link #id}
     */
    public int getId() {
        return id;
    }

    /**
     * setter accessor of {@link #id}
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * getter accessor of {@link #patientId}
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * setter accessor of {@link #patientId}
     */
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * getter accessor of {@link #themeId}
     */
    public int getThemeId() {
        return themeId;
    }

    /**
     * setter accessor of {@link #themeId}
     */
    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    /**
     * getter accessor of {@link #fileName}
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * setter accessor of {@link #fileName}
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * getter accessor of {@link #path}
     */
    public String getPath() {
        return path;
    }

    /**
     * setter accessor of {@link #path}
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * getter accessor of {@link #date}
     */
    public String getDate() {
        return date;
    }

    /**
     * setter accessor of {@link #date}
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * getter accessor of {@link #send}
     */
    public boolean isSend() {
        return send;
    }

    /**
     * setter accessor of {@link #send}
     */
    public void setSend(boolean send) {
        this.send = send;
    }

    public FileGed() { }


    /**
     * Full property constructor
     *
     * @param id        {@link #id}
     * @param patientId {@link #patientId}
     * @param themeId   {@link #themeId}
     * @param fileName  {@link #fileName}
     * @param path      {@link #path}
     * @param date      {@link #date}
     */
    public FileGed(int id, String patientId, int themeId, String fileName, String path, String date) {
        this.id = id;
        this.patientId = patientId;
        this.themeId = themeId;
        this.fileName = fileName;
        this.path = path;
        this.date = date;
        this.send = false;
    }

    /**
     * Constructor from a {@link SoapObject}
     *
     * @param object {@link SoapObject} the object return from the webservice
     */
    public FileGed(SoapObject object) {
        // A missing Id falls back to 0. A present but non-numeric value throws
        // NumberFormatException.
        this.id = (object.hasProperty("Id") && object.getProperty("Id") != null) ? Integer.parseInt(object.getPropertySafelyAsString("Id")) : 0;
        this.patientId = object.getPropertySafelyAsString("PatientId");
        // A missing ThemeId falls back to -1, whereas a missing Id falls back to 0.
        this.themeId = (object.hasProperty("ThemeId") && object.getProperty("ThemeId") != null) ? Integer.parseInt(object.getPropertySafelyAsString("ThemeId")) : -1;
        this.fileName = object.getPropertySafelyAsString("FileName");
        this.path = object.getPropertySafelyAsString("Path");
        this.date = object.getPropertySafelyAsString("Date");
        // Files read from the webservice count as already sent. The full property constructor
        // starts them at false.
        this.send = true;
    }


    /**
     * Constructor used for the parcelable inteface
     *
     * @param in parcelable construct
     */
    public FileGed(Parcel in) {
        // Reads must follow writeToParcel field for field. The send flag travels as one byte,
        // where any nonzero value means true.
        this.id = in.readInt();
        this.patientId = in.readString();
        this.themeId = in.readInt();
        this.fileName = in.readString();
        this.path = in.readString();
        this.date = in.readString();
        this.send = in.readByte() != 0;
    }

    /**
     * Orders by date parsed as "yyyy-MM-dd HH:mm:ss", so a sort puts the oldest file first. Dates
     * on the same instant compare as 0.
     */
    @Override
    public int compareTo(FileGed another) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        Date d1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
        Date d2 = DateUtils.parseDate(another.getDate(), "yyyy-MM-dd HH:mm:ss");

        cal1.setTime(d1);
        cal2.setTime(d2);

        if (cal1.getTimeInMillis() == cal2.getTimeInMillis())
            return 0;
        else if (cal1.getTimeInMillis() > cal2.getTimeInMillis())
            return +1;
        else
            return -1;
    }

    @Override
    public FileGed create(SoapObject object) {
        return new FileGed(object);
    }

    //region PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.patientId);
        dest.writeInt(this.themeId);
        dest.writeString(this.fileName);
        dest.writeString(this.path);
        dest.writeString(this.date);
        dest.writeByte((byte) (this.send ? 1 : 0));
    }

    public static Creator<FileGed> CREATOR = new Creator<FileGed>() {
        public FileGed createFromParcel(Parcel in) {
            return new FileGed(in);
        }

        public FileGed[] newArray(int size) {
            return new FileGed[size];
        }
    };

    //endregion

    /**
     * @param fileName The file name without path, but with extension
     * @return extension of the file. If the file has no extension, return null, otherwise the extension without the "."
     */
    public static String getExtensionFromFileName(String fileName) {
        // The name is split on a literal dot and the last piece is returned. "report.final.pdf"
        // gives "pdf", "notes" gives null, and "notes." also gives null because split drops
        // trailing empty pieces. A null name throws.
        String[] arr = fileName.split("\\.");
        if (arr.length > 1)
            return arr[arr.length - 1];
        return null;
    }

    /**
     * Falls back to the generic file icon for unknown or missing extensions. Image extensions are
     * checked before document ones.
     */
    public static IIcon getIcon(FileGed file) {
        FontAwesome.Icon resultIcon = FontAwesome.Icon.faw_file_o;

        // Any exception, for instance from a null file name, leaves the generic icon as the
        // result.
        try {
            String extension = getExtensionFromFileName(file.getFileName());
            if (!TextUtils.isEmpty(extension)) {
                // Lowercasing with AppConfig.locale lets "PDF" match "pdf". A null extension stays
                // null, matches no list and keeps the generic icon.
                extension = extension.toLowerCase(AppConfig.locale);
            }

            if (authorizedImageExtension.contains(extension)) {
                resultIcon = FontAwesome.Icon.faw_file_image_o;
            } else if (authorizedDocumentExtension.contains(extension)) {
                // rtf and odt get the word icon, ods the excel icon, and txt falls through to the text icon.
                if (wordExtensions.contains(extension))
                    resultIcon = FontAwesome.Icon.faw_file_word_o;
                else if (excelExtensions.contains(extension))
                    resultIcon = FontAwesome.Icon.faw_file_excel_o;
                else if (pdfExtensions.contains(extension))
                    resultIcon = FontAwesome.Icon.faw_file_pdf_o;
                else
                    resultIcon = FontAwesome.Icon.faw_file_text_o;
            }
        } catch (Exception e) {
            new StringBuilder("FileGed ERROR : ").append(file.getFileName());
        }

        return resultIcon;
    }
}
