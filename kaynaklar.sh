#!/bin/bash
# Maven her derlemede çağırır: target/aar'daki AAR'ları açar, sınıflarını target/classes'a
# koyar, sonra aapt ile Robolectric'in okuduğu kaynak APK'sını ve kütüphane R sınıflarını yapar.
set -e
cd "$(dirname "$0")"
H=target
CAP=node_modules/@capacitor/android/capacitor/src/main
CERCEVE=/usr/share/android-framework-res/framework-res.apk
KAYNAK=(-S src/main/res -S $CAP/res)
PAKETLER=""
mkdir -p $H/classes $H/generated-sources/r
for aar in $H/aar/*.aar; do
    d=${aar%.aar}
    rm -rf $d && unzip -qo $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $H/classes -x 'META-INF/*'
    done
    PAKETLER+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    [ -d $d/res ] || continue
    # aapt v1 <id name="x"/> biçimini tanımaz.
    find $d/res -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    KAYNAK+=(-S $d/res)
done

# androidx.core android:attr/lStar (API 31) ister; Debian'ın framework-res.apk'sı API 29.
L=$H/lstar
mkdir -p $L/res/values
echo '<manifest package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/public.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $CERCEVE -I $L/lstar.apk \
    "${KAYNAK[@]}" -A src/main/assets -A $CAP/assets --custom-package com.getcapacitor.android \
    --extra-packages ${PAKETLER#:} -J $H/generated-sources/r -F $H/resources.apk
