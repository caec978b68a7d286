/*
 * Hero holds one character's stats, equipment, inventory and skills as plain public
 * fields. The four methods keep hp and mp within their maxima when those values change.
 */
package unnamed;

import java.util.Vector;

public final class Hero {
   public int level = 1;
   public int id;
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int attack;
   public int defense;
   public int exp;
   public int expNext;
   public int magicAttack;
   public int resist;
   public int[] starLevels = new int[8];
   public int strength;
   public int technique;
   public int speed;
   public int intellect;
   public int spirit;
   public int luck;
   public Equipment[] gear = new Equipment[5];
   public Vector items = new Vector();
   public Vector skills = new Vector();

   /**
    * The result is clamped to the range 0 to maxHp. For example, hp 30 with maxHp 50 and a delta
    * of +40 gives 50, and a delta of -45 gives 0.
    */
   public final void adjustHp(int delta) {
      this.hp += delta;
      if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }
      if(this.hp < 0) {
         this.hp = 0;
      }
   }

   /**
    * The current value rises along with the cap, so the fraction already lost stays the same. For
    * example, 30/50 raised by 10 gives 40/60. There is no lower clamp, so a negative amount lowers
    * both values unchecked.
    */
   public final void raiseMaxHp(int amount) {
      this.maxHp += amount;
      this.hp += amount;
      if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }
   }

   public final void raiseMaxMp(int amount) {
      this.maxMp += amount;
      this.mp += amount;
      if(this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }
   }

   /**
    * This uses the same 0 to maxMp clamp as adjustHp.
    */
   public final void adjustMp(int amount) {
      this.mp += amount;
      if(this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }
      if(this.mp < 0) {
         this.mp = 0;
      }
   }
}
