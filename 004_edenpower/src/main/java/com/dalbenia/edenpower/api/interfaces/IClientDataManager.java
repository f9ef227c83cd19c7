/*
 * Read-only view of a player's progression on the client: level, SP, XP toward a goal, and owned,
 * bookmarked and purchased skills.
 */
package com.dalbenia.edenpower.api.interfaces;

import java.util.List;

public interface IClientDataManager {
    int getLevel();
    int getSP();
    float getXP();
    int getSpReward();
    float getXpGoal();
    int getOwnedSkills();
    List<String> getSkillList();
    List<String> getBookmarks();
    boolean isSkillBookmarked(String skillID);
    int getSkillLevel(String skillID);
    List<String> getPurchasedSkills();
}
