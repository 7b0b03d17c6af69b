/*
 * Turns rows of a contacts data cursor into labelled text or pictures for display. formatToParts
 * reads one row's MIME type and data columns and picks a localized label plus a display string or
 * bitmap for that kind. formatOneRowToString joins those parts into one line. formatAllRowsToTable
 * walks the whole cursor and adds a TableRow for each row that has a label and something to show.
 * Search hits are colored yellow, either anywhere in the value for a single untyped target, or per
 * MIME id for names, phone number endings and whole email addresses.
 */
package com.norvitor.dcfd;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactDataFormatter {

	/**
	 * Projection for cursors handed to this class; it covers MIMETYPE, DATA1 through DATA9 and the
	 * DATA15 photo blob that formatToParts reads, plus contact and account columns.
	 */
	public final static String[] REQUIRED_COLUMNS = new String[]{
        ContactsContract.Data.CONTACT_ID,
		ContactsContract.RawContacts.ACCOUNT_NAME,
		ContactsContract.RawContacts.ACCOUNT_TYPE,
		ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.IS_PRIMARY,
		ContactsContract.Data.DATA1, 
		ContactsContract.Data.DATA2, 
		ContactsContract.Data.DATA3, 
		ContactsContract.Data.DATA4, 
		ContactsContract.Data.DATA5, 
		ContactsContract.Data.DATA6, 
		ContactsContract.Data.DATA7, 
		ContactsContract.Data.DATA8, 
		ContactsContract.Data.DATA9, 
		ContactsContract.Data.DATA15, 
	};

    /**
     * Width and height given to each photo's ImageView layout params; the value is passed as is,
     * so it is in pixels.
     */
    private final static int IMAGE_SIZE = 48;

    /**
     * ORDER BY expression: structured-name rows sort as 0, organization rows as 1 and all others
     * as 2, then by DATA2, DATA3 and DATA1 inside each group, so a name row comes before a phone
     * row whatever their values.
     */
    public final static String SORT_ORDER_CLAUSE_NAME_FIRST = ""
        + "(case mimetype when '" + StructuredName.CONTENT_ITEM_TYPE + "' then 0 "
        + "when '" + Organization.CONTENT_ITEM_TYPE + "' then 1 "
        + "else 2 end), "
        + Data.DATA2 + ", "
        + Data.DATA3 + ", "
        + Data.DATA1;


	/**
	 * One formatted row; a null label tells the table code to skip the row.
	 */
	private static class FormatResult {
		public String mimeType, label, display, displayExtra;
		public Bitmap bitmap;
        public String data1, data2, data3;
		
		private FormatResult(String mimeType, String label, String display, String displayExtra, Bitmap bitmap, String data1, String data2, String data3) {
			super();
			// Stored as the short id from DuplicateMatcher.mimeTypeToId, which the table code
			// compares with the "N", "P" and "E" ids and with SearchTarget.mimeType.
			this.mimeType = DuplicateMatcher.mimeTypeToId(mimeType);
			this.label = label;
			this.display = display;
			this.displayExtra = displayExtra;
			this.bitmap = bitmap;
            this.data1 = data1;
            this.data2 = data2;
            this.data3 = data3;
		}
	}
	
	/**
	 * Pairs a search string with the MIME id it applies to; a list holding one entry with a null
	 * mimeType switches the table into highlight-anywhere mode.
	 */
	public static class SearchTarget {
		public String mimeType;
		public String searchTarget;
		public SearchTarget(String mimeType, String searchTarget) {
			super();
			this.mimeType = mimeType;
			this.searchTarget = searchTarget;
		}
	}

	/** 
	 * Formats one data row as a single line of text.
	 */
	public final static String formatOneRowToString(Cursor contactData, Resources resources) {
		// Parts are appended as they are, so a null label, display or extra shows up as the text
		// "null"; for a photo the bitmap's hash code is appended in place of image data.
		FormatResult fr = formatToParts(contactData, resources);
		return new StringBuilder()
		.append(fr.label).append(":").append(fr.display).append(" (").append(fr.displayExtra).append(")")
		.append((fr.bitmap!=null ? fr.bitmap.hashCode() : ""))
		.toString();
	}
	
	public final static void formatAllRowsToTable(Cursor contactData, TableLayout table, int normalTextColor, Resources resources, String searchTarget) {
		ArrayList<SearchTarget> targets = new ArrayList<SearchTarget>();
		// Wraps the single untyped string as a one-entry list, which the list overload treats as
		// highlight-anywhere mode.
		targets.add(new SearchTarget(null, searchTarget));
		formatAllRowsToTable(contactData, table, normalTextColor, resources, targets);
	}
	
	
	/** 
	 * Side-effect is to empty the table first
	 */
	public final static void formatAllRowsToTable(Cursor contactData, TableLayout table, int normalTextColor, Resources resources, List<SearchTarget> searchTargets) {
		// Removes earlier rows so the table shows only this cursor's rows.
		table.removeAllViews();
		
		DuplicateMatcher dupMatcher = DuplicateMatcher.getInstance(table.getContext());
		
		TableRow tableRow;
		TextView tableText;
		ImageView img;
		TableRow.LayoutParams param;
		String singleSearch = null;
		if(searchTargets == null) {
			singleSearch = null;
		} else if( searchTargets.size() == 1 && searchTargets.get(0).mimeType == null ) {
			singleSearch = searchTargets.get(0).searchTarget == null ? "" : searchTargets.get(0).searchTarget;  
		}
		// Rewinds so every row is visited even if the cursor was read before; the cursor is left
		// after the last row.
		contactData.moveToFirst();
		while ( !contactData.isAfterLast() ) {
			FormatResult fr = formatToParts(contactData, resources);
			// Rows without a label (group memberships, relations, unlisted kinds, photo rows with
			// no blob) and rows with neither text nor picture add nothing to the table.
			if(fr.label == null) {
				// pass
			} else if ( (fr.display == null || fr.display.length() <= 0) && fr.bitmap == null) {
				// pass
			} else {
				tableRow = new TableRow(table.getContext());
		
				// column 1 
				tableText = new TextView(table.getContext());
				tableText.setText(fr.label.trim());
				tableText.setPadding(0, 0, 10, 0);
				tableText.setTextColor(normalTextColor);
				tableRow.addView(tableText);
			
				// Photo rows get an image in the second column in place of text.
				if (fr.bitmap != null) {
					img = new ImageView(table.getContext());
			
					param = new TableRow.LayoutParams();
					param.width = IMAGE_SIZE;
					param.height = IMAGE_SIZE;
					param.gravity = Gravity.LEFT;
			
					img.setLayoutParams(param);
					img.setImageBitmap(fr.bitmap);
			
					tableRow.addView(img);
				} else {
			
					tableText = new TextView(table.getContext());
					tableText.setTextColor(normalTextColor);
					if(singleSearch != null) {
						tableText.setText(highlightSearchText(fr.display, singleSearch, fr.displayExtra));
					} else {
						// Plain text first; a matching typed target below replaces it with
						// highlighted text.
						tableText.setText( fr.displayExtra == null ? fr.display : fr.display + fr.displayExtra);
						if(searchTargets != null) {
						for(SearchTarget target : searchTargets) {
							// Only targets whose MIME id equals the row's take part; each match
							// sets the text again, so the last matching target decides what is
							// shown.
							if(target.mimeType.equals(fr.mimeType)) {
								if("N".equals(fr.mimeType)) {
									// A name matches when the target is one of the normalized
									// forms DuplicateMatcher builds from DATA2 and DATA3; the
									// whole display name is then highlighted by searching it for
									// itself.
									List<String> names = dupMatcher.normalizeName(fr.data2, fr.data3);
									if(names != null && names.contains(target.searchTarget)) {
										tableText.setText(highlightSearchText(fr.display, fr.display, fr.displayExtra));
									}
								} else if("P".equals(fr.mimeType)) {
									// The target is compared with the number stripped of
									// separators, so it matches digits that are split by spaces or
									// dashes in the shown number.
									String trimmed = stripSeparators(fr.display);
									if(trimmed.endsWith(target.searchTarget)) {
										// walk back from the end of the number until the matched digits are covered
										int i,j;
										i = target.searchTarget.length();
										j = fr.display.length() - 1;
										// Each non-separator counts i down, and j stops on the
										// character that brings i to zero, which is where the
										// match starts; for display "555-1234" and target "1234",
										// j goes 7, 6, 5, 4 and the range 4 to 8 ("1234") is
										// highlighted.
										while(i > 0) {
											if(isNonSeparator(fr.display.charAt(j))) { 
												--i;
											}
											if(i > 0) { --j;}
										}
										tableText.setText(highlightTextRange(fr.display, j, fr.display.length(), fr.displayExtra));
									}
								} else if("E".equals(fr.mimeType)) {
									// Emails match only as a whole address, ignoring case.
									if(fr.display.equalsIgnoreCase(target.searchTarget)) {
										tableText.setText(highlightSearchText(fr.display, target.searchTarget, fr.displayExtra));
									}
								}
							}
						}
						}
					}
					tableRow.addView(tableText);
				}
				table.addView(tableRow);
			}
			contactData.moveToNext();
		}
    }

	
	/**
	 * Space, hyphen, parentheses, plus and star count as separators; every other character,
	 * including letters and '#', is kept.
	 */
	private static boolean isNonSeparator(char c) {
		return c != ' ' && c != '-' && c != '(' && c != ')' && c != '+' && c != '*';
	}
	/**
	 * Strip out any formatting character from a phone number.
	 */
	public static String stripSeparators(String phoneNumber) {
	    // A null number gives null; for example "+1 (555) 123-4567" becomes "15551234567".
	    if (phoneNumber == null) {
	        return null;
	    }
	    int len = phoneNumber.length();
	    StringBuilder ret = new StringBuilder(len);
	    
	    for (int i = 0; i < len; i++) {
	    	char c = phoneNumber.charAt(i);
	        if (isNonSeparator(c)) {
	            ret.append(c);
	        }
	    }
	    
	    return ret.toString();
	}
	
	
	
	/**
	 * Reads the MIME type and DATA1 to DATA3 once, then branches on the kind. For typed kinds
	 * DATA2 holds the numeric type code and DATA3 a custom label; the platform helpers turn them
	 * into a localized type name that MessageFormat puts into the kind's label resource. Kinds not
	 * listed keep a null label.
	 */
	public static FormatResult formatToParts(Cursor contactData, Resources resources) {
		final String mimeType = DbUtils.getString(contactData, ContactsContract.Data.MIMETYPE);
		final String data1 = DbUtils.getString(contactData, ContactsContract.Data.DATA1);
		final String data2 = DbUtils.getString(contactData, ContactsContract.Data.DATA2);
		final String data3 = DbUtils.getString(contactData, ContactsContract.Data.DATA3);

		String label = null;
		String display = null;
		String displayExtra = null;
		Bitmap bitmap = null;
		
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
        	label = resources.getString(R.string.contactNameLabel);
           	display = data1;
        }
        else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
        	String type = "";
        	// isNumber guards the parse, so a missing or non-numeric type leaves an empty type
        	// name instead of throwing.
        	if(data2 != null && isNumber(data2)) {
        		type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, Integer.parseInt(data2), data3).toString();
        	}
        	label = MessageFormat.format(resources.getString(R.string.contactPhoneLabel), type);
        	display = data1;
        }
        else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
        	String type = "";
        	if(data2 != null && isNumber(data2)) {
        		type = ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, Integer.parseInt(data2), data3).toString();
        	}
        	label = MessageFormat.format(resources.getString(R.string.contactEmailLabel), type);
        	display = data1;
        }        
        else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
           	// Only rows with a blob get a label; if the bytes do not decode, the bitmap is null
           	// and the table skips the row because display is null too.
           	byte[] photoBytes = DbUtils.getBlob(contactData, ContactsContract.Data.DATA15);
        	if(photoBytes != null) {
        		label = resources.getString(R.string.contactPhotoLabel);
        		bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        	}
        }
        else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
           	final String data4 = DbUtils.getString(contactData, ContactsContract.Data.DATA4);
           	final String data5 = DbUtils.getString(contactData, ContactsContract.Data.DATA5);
           	final String data6 = DbUtils.getString(contactData, ContactsContract.Data.DATA6);
           	final String data7 = DbUtils.getString(contactData, ContactsContract.Data.DATA7);
           	final String data8 = DbUtils.getString(contactData, ContactsContract.Data.DATA8);
           	final String data9 = DbUtils.getString(contactData, ContactsContract.Data.DATA9);

           	String type = "";
        	if(data2 != null && isNumber(data2)) {
        		type = ContactsContract.CommonDataKinds.Organization.getTypeLabel(resources, Integer.parseInt(data2), data3).toString();
        	}
        	label = MessageFormat.format(resources.getString(R.string.contactOrganizationLabel), type);
        	
        	// Joins the company with each non-empty DATA4 to DATA9 value using commas, adding a
        	// comma only after existing text; company "Acme" and DATA4 "Engineer" give
        	// "Acme,Engineer", and a null company starts at the first non-empty value.
        	display = data1 != null ? data1 : "";
        	for(String nextVal : new String[]{data4,data5,data6,data7,data8,data9}) {
        		if(nextVal != null && nextVal.length() > 0) {
        			display += (display.length() > 0 ? "," : "") + nextVal;
        		}
        	}
        }
        else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
        	
        	String type = "";
        	if(data2 != null && isNumber(data2)) {
        		type = ContactsContract.CommonDataKinds.Im.getTypeLabel(resources, Integer.parseInt(data2), data3).toString();
        	}
        	label = MessageFormat.format(resources.getString(R.string.contactImLabel), type);
        	final String data5 = DbUtils.getString(contactData, ContactsContract.Data.DATA5);
           	final String data6 = DbUtils.getString(contactData, ContactsContract.Data.DATA6);
           	display = data1;
            // The protocol name from DATA5 (with DATA6 as its custom name) goes into displayExtra
            // as " (name)", shown after the handle.
            if(data5 != null && isNumber(data5)) {
            	displayExtra = " (" + ContactsContract.CommonDataKinds.Im.getProtocolLabel(resources, Integer.parseInt(data5), data6) + ")";
            }
        }
        else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            label = resources.getString(R.string.contactNicknameLabel);
        	display = data1;
        }
        else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            label = resources.getString(R.string.contactNoteLabel);
        	display = data1;
        }
        else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
        	String type = "";
        	if(data2 != null && isNumber(data2)) {
        		type = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(resources, Integer.parseInt(data2), data3).toString();
        	}
        	label = MessageFormat.format(resources.getString(R.string.contactStructuredPostalLabel), type);
           	display = data1;
        }
        else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // group memberships are not displayed
        }
        else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            label = resources.getString(R.string.contactWebsiteLabel);
           	display = data1;
        }
        else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // relations are not displayed
        }
        else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
        	String type = "";
        	if(data2 != null && isNumber(data2)) {
        		// Event types are resolved through a resource id, so DATA3 custom labels are not
        		// used here.
        		int rid = ContactsContract.CommonDataKinds.Event.getTypeResource(Integer.parseInt(data2));
        		type = resources.getString(rid);
        	}
        	label = MessageFormat.format(resources.getString(R.string.contactEventLabel), type);
           	display = data1;
        }
        
        return new FormatResult(mimeType, label, display, displayExtra, bitmap, data1, data2, data3);
	}
	
	
	/** 
	 * highlight matches if anywhere
	 */
	public static CharSequence highlightSearchText(String display, String searchTarget, String suffix) {
		// Matching ignores case and marks every non-overlapping hit, searching on from the end of
		// each one; "Anna" with target "an" marks only the first two letters. The suffix is
		// appended after the spans so it is never colored; no match returns a plain String, and a
		// null display returns only the suffix, which may be null.
		if(display != null) {
			if(searchTarget != null && searchTarget.length() >= 1 && display.toLowerCase().contains(searchTarget.toLowerCase())) {
				SpannableStringBuilder sb = new SpannableStringBuilder(display); 
				int stStart = 0;
				while(true) {
					stStart = display.toLowerCase().indexOf(searchTarget.toLowerCase(), stStart);
					if(-1 == stStart) {
						break;
					}
					sb.setSpan(
							   new ForegroundColorSpan(Color.YELLOW),
							   stStart,
							   stStart + searchTarget.length(),
							   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					);
					stStart += searchTarget.length();
				}
				if(suffix != null) {
					sb.append(suffix);
				}
				return sb;
			} else {
				if (suffix != null) {
					display += suffix;  
				}
				return display;
			} 
		} else {
			return suffix;
		}
	}

	/** 
	 * highlight the given range
	 */
	public static CharSequence highlightTextRange(String display, int start, int end, String suffix) {
		// A range shorter than one character returns plain text; otherwise start to end is
		// colored, and the caller must keep it inside display.
		if(display != null) {
			if(end-start < 1) {
				if (suffix != null) {
					display += suffix;  
				}
				return display;
			} else {
				SpannableStringBuilder sb = new SpannableStringBuilder(display); 
				sb.setSpan(
						   new ForegroundColorSpan(Color.YELLOW),
						   start,
						   end,
						   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				if(suffix != null) {
					sb.append(suffix);
				}
				return sb;
			} 
		} else {
			return suffix;
		}
	}

	/**
	 * Any parse exception, including for null or a value beyond int range, counts as not a number.
	 */
	private static boolean isNumber(String num) {
		try{
			Integer.parseInt(num);
		} catch( Exception e ) {
			return false;
		}
		return true;
	}
}
