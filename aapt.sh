#!/usr/bin/env bash
# Maven puts no AAR on a class path. "main" unpacks target/aars, puts their classes in target/classes
# and links src/main/res with their res through aapt (R.java and target/resources.ap_, which
# Robolectric reads); "test" puts the classes of target/test-aars in target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target

unpack() { # unpack AAR_FOLDER CLASSES_FOLDER
    mkdir -p "$2"
    for a in "$1"/*.aar; do
        d=${a%.aar}
        rm -rf "$d"
        unzip -qo "$a" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    done
}

if [ "$1" = test ]; then
    unpack $t/test-aars $t/test-classes
    exit 0
fi

unpack $t/aars $t/classes
# Resources: the app's first, then each library before the ones it builds on.
res=(-S src/main/res)
pkgs=""
for d in $t/aars/com.android.support.design-*/ $t/aars/com.android.support.appcompat-*/ $t/aars/*/; do
    case " ${res[*]} " in *" ${d}res "*) continue ;; esac
    if [ -d "${d}res" ]; then res+=(-S "${d}res"); fi
    if [ -s "${d}R.txt" ]; then
        p=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | cut -d'"' -f2)
        case ":$pkgs:" in *":$p:"*) ;; *) pkgs="${pkgs:+$pkgs:}$p" ;; esac
    fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$2" \
    "${res[@]}" --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
