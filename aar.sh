# Unzips the AARs that maven-dependency-plugin copied into target/dependency: their classes go to target/classes,
# their res/ is linked with the app's by aapt into R classes and a binary resource APK for Robolectric.
set -euo pipefail
shopt -s nullglob
t=target; c=$t/classes
mkdir -p $c/com/android/tools $t/r
res=(); pkgs=()
for a in $t/dependency/*.aar; do
  d=${a%.aar}; rm -rf $d
  unzip -qqo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do unzip -qqo $j -d $c; done
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' $t/dependency/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
sed -i 's/\(int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' $(find $t/r -name R.java)
javac -nowarn -d $c $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.tv.telinha\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $c/com/android/tools/test_config.properties
