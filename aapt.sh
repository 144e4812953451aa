#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs that pom.xml copies to target/aars and
# target/test-aars, puts their classes on the class path and makes R (app and libraries) with aapt.
set -e
t=target
res= pkgs=
unpack() { # $1 AAR folder, $2 classes folder
  for a in $t/$1/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" "$t/$2" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/$2" -x 'META-INF/*'
    [ "$2" = classes ] || continue
    if [ -d "$d/res" ]; then
      # Debian's aapt (API 29) takes no <id name="x"/> where an <item> is expected
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
      res="$res -S $d/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  done
}
unpack aars classes
unpack test-aars test-classes
mkdir -p $t/generated-sources/aapt
aapt package -f -m --auto-add-overlay -J $t/generated-sources/aapt -M src/main/AndroidManifest.xml \
  -S src/main/res $res --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_
