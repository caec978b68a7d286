/*
 * Material is a plain record for one item's data. The index constructor copies a template from
 * GameCanvas.goods, and copy() duplicates an existing instance, so the two field-by-field lists
 * must be kept in step whenever a field is added.
 */
package unnamed;

public final class Material {
   public short itemId = -1;
   public String name = "";
   public String description = "";
   public short price;
   public byte type;
   public byte quality;
   public byte level;
   public byte slot;
   public byte rarity;
   public short hpGain;
   public short mpGain;
   public byte targetMode;
   public byte effect;
   public byte maxLevel;
   public short count = 0;

   /**
    * A type of -1 together with itemId -1 marks an empty instance.
    */
   public Material() {
      this.itemId = -1;
      this.type = -1;
   }

   public Material(int index) {
      // The index must be valid for GameCanvas.goods, and that entry must be non-null. Strings are
      // shared rather than duplicated, which is harmless because String is immutable.
      Material src = GameCanvas.goods[index];
      this.itemId = src.itemId;
      this.name = src.name;
      this.description = src.description;
      this.type = src.type;
      this.price = src.price;
      this.quality = src.quality;
      this.level = src.level;
      this.slot = src.slot;
      this.rarity = src.rarity;
      this.hpGain = src.hpGain;
      this.mpGain = src.mpGain;
      this.targetMode = src.targetMode;
      this.effect = src.effect;
      this.count = src.count;
      this.maxLevel = src.maxLevel;
   }

   /**
    * The new instance starts from the empty constructor, and then every field is overwritten, so
    * none of the -1 defaults remain.
    */
   public final Material copy() {
      Material m = new Material();
      m.itemId = this.itemId;
      m.name = this.name;
      m.description = this.description;
      m.type = this.type;
      m.price = this.price;
      m.quality = this.quality;
      m.level = this.level;
      m.slot = this.slot;
      m.rarity = this.rarity;
      m.hpGain = this.hpGain;
      m.mpGain = this.mpGain;
      m.targetMode = this.targetMode;
      m.effect = this.effect;
      m.maxLevel = this.maxLevel;
      m.count = this.count;
      return m;
   }
}
