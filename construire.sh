#!/bin/sh
# Étape de construction appelée par Maven (generate-sources) : met les classes des AAR sur le
# class path (target/classes, ceux des tests dans target/test-classes), puis compile les
# ressources de l'appli et des AAR avec aapt en target/quaterio.apk, avec les classes R des AAR.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r classes test-classes
for a in aar/* aar-test/*; do
  dest=classes; case $a in aar-test/*) dest=test-classes;; esac
  case $a in
    *.jar) unzip -qo "$a" -d $dest ;;
    *.aar)
      x=aar-x/$(basename "$a" .aar)
      unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$x" >/dev/null 2>&1 || true
      for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d $dest || [ $? = 11 ]; }; done
      if [ $dest = classes ] && [ -d "$x/res" ]; then
        # aapt1 ne lit ni <id name="x"/> d'aapt2 ni l'attribut android:lStar.
        find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"/d' {} +
        res="$res -S $x/res"
        paquets="$paquets:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${paquets#:}" -J r -F quaterio.apk
# Le R de l'appli reste celui des sources (public.xml garde ses numéros) ; ceux des AAR sont compilés ici.
rm r/fr/quaterio/app/R.java
javac -nowarn -d classes $(find r -name R.java)
