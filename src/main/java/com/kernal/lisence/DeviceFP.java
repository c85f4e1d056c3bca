/*
 * Holds three device identifier strings that can travel between Android components as a Parcel,
 * and reads a fingerprint from the removable SD card's hardware CID. getDeviceT reads only when
 * external storage is mounted. It looks for an mmcblk block device whose sysfs type is "sd", then
 * returns the upper-cased first line of that device's cid file. On any caught file error it
 * returns an empty string.
 */
package com.kernal.lisence;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceFP implements android.os.Parcelable
{
    public String deviceid;
    public String androidid;
    public String simno;
    /**
     * Required by the Parcelable contract; createFromParcel hands the parcel to the private
     * constructor, which reads the fields back.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public DeviceFP createFromParcel(Parcel in)
        {
            return new DeviceFP(in);
        }

        @Override
        public DeviceFP[] newArray(int size)
        {
            return new DeviceFP[size];
        }
    };

    public DeviceFP()
    {

    }

    /**
     * Reads deviceid, androidid and simno in the same order that writeToParcel writes them;
     * changing one order without the other swaps the fields.
     */
    private DeviceFP(Parcel in)
    {
        deviceid = in.readString();
        androidid = in.readString();
        simno = in.readString();

    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(deviceid);
        dest.writeString(androidid);
        dest.writeString(simno);
    }



    public String getDeviceT()
    {
        String deviceT = "";
        String mem_path = null;
        System.out.println("getDeviceT");
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
        {
            try
            {
                // The three slots are probed in order and a later "sd" match overwrites mem_path,
                // so mmcblk2 wins over mmcblk1 and mmcblk0; if an earlier type file is missing,
                // the exception skips the remaining probes.
                BufferedReader bufReader0 = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/type"));
                if (bufReader0.readLine().toLowerCase().contentEquals("sd"))
                {
                    mem_path = "/sys/block/mmcblk0/device/";
                }
                bufReader0 = new BufferedReader(new FileReader("/sys/block/mmcblk1/device/type"));
                if (bufReader0.readLine().toLowerCase().contentEquals("sd"))
                {
                    mem_path = "/sys/block/mmcblk1/device/";
                }
                bufReader0 = new BufferedReader(new FileReader("/sys/block/mmcblk2/device/type"));
                if (bufReader0.readLine().toLowerCase().contentEquals("sd"))
                {
                    mem_path = "/sys/block/mmcblk2/device/";
                }

            }
            catch (FileNotFoundException e)
            {
                System.out.println("FileNotFoundExceptionDeviceFP");
            }
            catch (IOException e)
            {
                System.out.println("IOExceptionDeviceFP");
            }

            try
            {
                // If no slot matched, mem_path is null and string concatenation yields the path
                // "nullcid"; when the open fails, deviceT keeps its empty default.
                BufferedReader bufReader1 = new BufferedReader(new FileReader(mem_path + "cid"));
                deviceT = bufReader1.readLine();
                deviceT = deviceT.toUpperCase();
            }
            catch (FileNotFoundException e)
            {
                System.out.println("FileNotFoundExceptionDeviceFP");
            }
            catch (IOException e)
            {
                System.out.println("IOExceptionDeviceFP");
            }
        }

        return deviceT;

    }
}
