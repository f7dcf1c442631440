# awk -v pkg=PKG -f r-from-txt.awk <app R.txt> <AAR R.txt> > R.java
# An AAR's R class with only the AAR's own symbols (its R.txt), valued from the app's final ids.
FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
($2 " " $3) in val { f[$2] = f[$2] sprintf("    public static %s %s = %s;\n", $1, $3, val[$2 " " $3]) }
END { printf "package %s;\n\npublic final class R {\n", pkg
      for (t in f) printf "  public static final class %s {\n%s  }\n", t, f[t]
      print "}" }
