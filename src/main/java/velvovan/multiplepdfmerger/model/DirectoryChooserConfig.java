/*
 * Parcelable settings for a directory chooser: an initial directory, a new directory name, and two
 * flags stored as 1 or 0 ints. writeToParcel and the Parcel constructor use the same field order,
 * so changing one side alone would mix up the values. The boolean setters store 1 or 0, and the
 * boolean getters test for 1.
 */
package velvovan.multiplepdfmerger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {

	public String newDirectoryName;
	public String initialDirectory;
	/**
	 * Any value other than 1 reads as false in the getters.
	 */
	public int allowReadOnlyDirectory;
	public int allowNewDirectoryNameModification;

	/**
	 * Leaves both strings null and both flags 0, which the getters read as false.
	 */
	public DirectoryChooserConfig() { }

	/**
	 * The read order must match writeToParcel: initialDirectory, newDirectoryName, then the two
	 * flags.
	 */
	protected DirectoryChooserConfig(final Parcel parcel) {
		this.initialDirectory = parcel.readString();
		this.newDirectoryName = parcel.readString();
		this.allowReadOnlyDirectory = parcel.readInt();
		this.allowNewDirectoryNameModification = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.initialDirectory);
		dest.writeString(this.newDirectoryName);
		dest.writeInt(this.allowReadOnlyDirectory);
		dest.writeInt(this.allowNewDirectoryNameModification);
	}

	public static final Parcelable.Creator<DirectoryChooserConfig> CREATOR =
			new Parcelable.Creator<DirectoryChooserConfig>() {
		@Override
		public DirectoryChooserConfig createFromParcel(final Parcel source) {
			return new DirectoryChooserConfig(source);
		}

		@Override
		public DirectoryChooserConfig[] newArray(final int size) {
			return new DirectoryChooserConfig[size];
		}
	};

	public void initialDirectory(final String initialDirectory){
		this.initialDirectory = initialDirectory;
	}

	public void newDirectoryName(final String newDirectoryName){
		this.newDirectoryName = newDirectoryName;
	}

	public void allowReadOnlyDirectory(final boolean allowReadOnlyDirectory) {
		if (allowReadOnlyDirectory) {
			this.allowReadOnlyDirectory = 1;
		}
		else {
			this.allowReadOnlyDirectory = 0;
		}
	}

	public void allowNewDirectoryNameModification(final boolean allowNewDirectoryNameModification) {
		if (allowNewDirectoryNameModification) {
			this.allowNewDirectoryNameModification = 1;
		}
		else {
			this.allowNewDirectoryNameModification = 0;
		}
	}

	public String getNewDirectoryName() {
		return newDirectoryName;
	}

	public String getInitialDirectoryName() {
		return initialDirectory;
	}

	public boolean isDirectoryReadOnly() {
		return allowReadOnlyDirectory == 1;
	}

	public boolean isAllowedToModifyNewDirectoryName() {
		return allowNewDirectoryNameModification == 1;
	}
}
