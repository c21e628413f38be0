package com.dranefen.launcher

import android.app.admin.DeviceAdminReceiver

/** The device-admin component that KioskManager names in its policy calls; set as device owner
 *  with `adb shell dpm set-device-owner com.dranefen.launcher/.KioskAdminReceiver`. */
class KioskAdminReceiver : DeviceAdminReceiver()
