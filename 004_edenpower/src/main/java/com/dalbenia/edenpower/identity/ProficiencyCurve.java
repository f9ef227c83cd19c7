/*
 * Converts between cumulative proficiency points and levels. Each level costs a fixed step more
 * than the one before, and totals, levels and bonus gains are worked out with saturating
 * arithmetic.
 */
package com.dalbenia.edenpower.identity;

/** 身份熟练度与级别之间的换算曲线。 */
public record ProficiencyCurve(int maximumLevel,int base,int step){
    public static final ProficiencyCurve DEFAULT=new ProficiencyCurve(20,100,25);
    public ProficiencyCurve{if(maximumLevel<1||maximumLevel>1_000||base<1||step<0)throw new IllegalArgumentException("身份熟练度曲线非法");}
    /**
     * Cost of one level is base+step*(level-1). With DEFAULT, level 3 costs 100+50=150.
     */
    public int costToReach(int level){return level<=0?0:(int)Math.min(Integer.MAX_VALUE,base+(long)step*(level-1));}
    /**
     * Sums the costs of levels 1..n, with n clamped to 0..maximumLevel. With DEFAULT, level 3
     * totals 300+75=375.
     */
    public long totalForLevel(int level){long n=Math.clamp(level,0,maximumLevel);return n*base+step*n*(n-1)/2;}
    /**
     * Binary search for the highest level whose total fits within points. With DEFAULT, 374 points
     * gives level 2, whose total is 225.
     */
    public int levelFor(int points){if(points<=0)return 0;int low=0,high=maximumLevel;while(low<high){int middle=(low+high+1)>>>1;if(totalForLevel(middle)<=points)low=middle;else high=middle-1;}return low;}
    /**
     * Any positive input yields at least 1. For example, 3 XP at 10% rounds 0.3 down to 0, which
     * is raised to 1.
     */
    public static int gain(int extraXp,int percent){return extraXp<=0||percent<=0?0:(int)Math.min(Integer.MAX_VALUE,Math.max(1L,Math.round(extraXp*(percent/100.0))));}
}
