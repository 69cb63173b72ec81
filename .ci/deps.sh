#!/usr/bin/env bash
# Run by pom.xml: unpacks the libraries that Ivy retrieved and makes R with aapt.
set -eu
cd target; mkdir -p aar classes pub/values gen
pkgs=() res=()
for a in deps/*.aar; do
  n=$(basename "$a" .aar); d=aar/$n
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  v=$d/res/values/values.xml
  [ -f "$v" ] && sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' "$v"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
for j in deps/*.jar; do unzip -qo "$j" -d classes; done
awk 'BEGIN{print "<resources>"} /static final class/{t=$5} /static int/{n=$4; if(t=="style") gsub("_",".",n); sub(";","",$6); print "<public type=\"" t "\" name=\"" n "\" id=\"" $6 "\"/>"} END{print "</resources>"}' \
  ../src/main/java/it/agap/fxmlviewer/R.java > pub/values/public.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S pub "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F app.ap_
rm gen/it/agap/fxmlviewer/R.java
javac -nowarn -d classes $(find gen -name R.java)
