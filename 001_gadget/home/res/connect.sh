# Connection script of the NTFS connector (run through powershell.exe): -phase checkconnection tells
# whether the folder -path can be read, -phase getpreviewdata lists its first entries; the answer is
# written as XML to -responsefile.
while [ $# -gt 0 ]; do
  case "$1" in -*) declare "p_${1#-}=$2"; shift 2 ;; *) shift ;; esac
done
esc() { sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'; }
[ -r "$p_path" ] && readable=true || readable=false
if [ "$p_phase" = "getpreviewdata" ]; then
  [ "$readable" = true ] || exit 1
  { echo "<preview>"
    ls -1 "$p_path" | head -n 10 | while read -r entry; do echo "<entry>$(printf '%s' "$entry" | esc)</entry>"; done
    echo "</preview>"; } > "$p_responsefile"
else
  echo "<check><path>$(printf '%s' "$p_path" | esc)</path><readable>$readable</readable></check>" > "$p_responsefile"
fi
